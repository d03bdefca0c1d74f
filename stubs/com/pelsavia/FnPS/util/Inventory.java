/*
 * Stand-in for the Google Play billing helper's inventory: one store query's details and purchases.
 */
package com.pelsavia.FnPS.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    final Map<String, Purchase> mPurchases = new HashMap<>();

    public SkuDetails getSkuDetails(String aSku) {
        return mSkuDetails.get(aSku);
    }

    public boolean hasPurchase(String aSku) {
        return mPurchases.containsKey(aSku);
    }

    public Purchase getPurchase(String aSku) {
        return mPurchases.get(aSku);
    }
}
