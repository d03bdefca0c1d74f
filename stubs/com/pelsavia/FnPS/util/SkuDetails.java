/*
 * Stand-in for the Google Play billing helper's product details: parses the store's SKU JSON.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceAmountMicros;

    /**
     * A missing field throws JSONException here, while the real class reads fields optionally and
     * gets defaults.
     */
    public SkuDetails(String aJsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(aJsonSkuDetails);
        mSku = json.getString("productId");
        mType = json.getString("type");
        mPrice = json.getString("price");
        mPriceAmountMicros = json.getLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
