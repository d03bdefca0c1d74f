/*
 * Stand-in for the Google Play billing helper's purchase: parses the store's purchase JSON.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final int mPurchaseState;

    /**
     * The item type is ignored here, while the real class keeps it for getItemType.
     */
    public Purchase(String aItemType, String aJsonPurchaseInfo, String aSignature) throws JSONException {
        JSONObject json = new JSONObject(aJsonPurchaseInfo);
        mOriginalJson = aJsonPurchaseInfo;
        mSignature = aSignature;
        mSku = json.getString("productId");
        mPurchaseState = json.getInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
