/*
 * Stand-in for the Google Play billing helper; the Play service is not rebuilt. The store lives in
 * this process and answers from its products and owned purchases. A purchase is owned only when a
 * paid answer comes back; consuming it removes it.
 */
package com.pelsavia.FnPS.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final Map<String, SkuDetails> sProducts = new HashMap<>();
    public static final Map<String, Purchase> sOwned = new HashMap<>();
    public static boolean sBillingAvailable = true;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private String mPublicKey;
    private boolean mSetupDone;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is only stored; the real helper checks each returned purchase's signature
     * against it.
     */
    public IabHelper(Context aContext, String aPublicKey) {
        mPublicKey = aPublicKey;
    }

    public void setPublicKey(String aPublicKey) {
        mPublicKey = aPublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener aListener) {
        mSetupDone = sBillingAvailable;
        aListener.onIabSetupFinished(new IabResult(mSetupDone ? 0 : 3));
    }

    /**
     * Answers at once on the caller's thread, while the real helper queries on a background thread
     * and reports back later.
     */
    public void queryInventoryAsync(boolean aQuerySkuDetails, List<String> aItemSkus, List<String> aSubsSkus,
                                    QueryInventoryFinishedListener aListener) {
        checkSetupDone();
        Inventory inv = new Inventory();
        inv.mPurchases.putAll(sOwned);
        for (String sku : aItemSkus) {
            if (aQuerySkuDetails && sProducts.containsKey(sku)) inv.mSkuDetails.put(sku, sProducts.get(sku));
        }
        aListener.onQueryInventoryFinished(new IabResult(0), inv);
    }

    /** Opens the store's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode,
                                   OnIabPurchaseFinishedListener aListener, String aExtraData) {
        checkSetupDone();
        mRequestCode = aRequestCode;
        mPurchaseListener = aListener;
        aActivity.startActivityForResult(new Intent("com.pelsavia.FnPS.util.BUY").putExtra("ITEM_ID", aSku), aRequestCode);
    }

    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase purchase = null;
        try {
            purchase = new Purchase("inapp", aData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                    aData.getStringExtra(RESPONSE_INAPP_SIGNATURE));
        } catch (Exception e) {
        }
        if (aResultCode != Activity.RESULT_OK || purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(1), null);
            return true;
        }
        if (purchase.getPurchaseState() == 0) sOwned.put(purchase.getSku(), purchase);
        listener.onIabPurchaseFinished(new IabResult(0), purchase);
        return true;
    }

    public void consumeAsync(List<Purchase> aPurchases, OnConsumeMultiFinishedListener aListener) {
        checkSetupDone();
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : aPurchases) {
            results.add(new IabResult(sOwned.remove(purchase.getSku()) != null ? 0 : 8));
        }
        aListener.onConsumeMultiFinished(aPurchases, results);
    }

    public void dispose() {
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private void checkSetupDone() {
        if (!mSetupDone) throw new IllegalStateException("Billing helper is not set up");
    }
}
