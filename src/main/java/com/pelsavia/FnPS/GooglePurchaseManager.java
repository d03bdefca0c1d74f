/*
 * Tracks in-app purchase state per SKU in a map and tells native code whenever an entry changes.
 * The constructor starts IabHelper setup. Only a successful setup queries the SKUs returned by
 * native getAllKeys, and each SKU that has details becomes an InventoryInfo entry, followed by a
 * native onPurchaseUpdated call. purchase posts a message to the activity handler. A later
 * handleActivityResult with request code 10002 starts the purchase flow under code 10001, and
 * results for 10001 go back to the helper. Consuming a bought entry marks it available again, and
 * every callback and getter shares mInventory.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.pelsavia.FnPS.util.IabBroadcastReceiver;
import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.IabResult;
import com.pelsavia.FnPS.util.Inventory;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePurchaseManager implements IabHelper.OnConsumeMultiFinishedListener {

    /**
     * Only a successful setup triggers the inventory query, so after a failed setup no entries are
     * ever added by this class.
     */
    class ListenSetupFinished implements IabHelper.OnIabSetupFinishedListener {

        private GooglePurchaseManager mPurchaseManager;

        public ListenSetupFinished(GooglePurchaseManager aPurchaseManager) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenSetupFinished::ListenSetupFinished" );
            mPurchaseManager = aPurchaseManager;
        }

        public void onIabSetupFinished(IabResult result) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenSetupFinished::onIabSetupFinished" );
            if (!result.isSuccess()) {
                FnPLog.e(getClass().getName(), "Error when setting up the listener: " + result.toString());
            } else {
                queryPurchases();
            }
        }
    }

    public class ListenPurchaseInventory implements IabHelper.QueryInventoryFinishedListener {

        private GooglePurchaseManager mPurchaseManager;

        public ListenPurchaseInventory(GooglePurchaseManager aPurchaseManager) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenPurchaseInventory::ListenPurchaseInventory" );
            mPurchaseManager = aPurchaseManager;
        }

        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenPurchaseInventory::onQueryInventoryFinished" );
            if (result.isFailure()) {
                FnPLog.e(getClass().getName(), "Error when fetching purchase inventory: " + result.toString());
            } else {
                // Only SKUs that have details in the result get an entry and a notification; a key
                // with no details is skipped silently.
                for(String sku : mPurchaseManager.getAllKeys()){

                    SkuDetails skuDetail = inv.getSkuDetails(sku);
                    if(skuDetail!=null) {
                        InventoryInfo i_info = new InventoryInfo();

                        boolean purchased = inv.hasPurchase(sku);
                        i_info.mStatus = purchased ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
                        // Integer division truncates micros to whole units: 1990000 micros gives
                        // 1, so the fraction survives only in mPriceString.
                        i_info.mPrice = skuDetail.getPriceAmountMicros()/1000000L;
                        i_info.mPriceString = skuDetail.getPrice();
                        i_info.mType = skuDetail.getType();

                        // The JSON and signature are kept so consume_purchases can rebuild a
                        // Purchase later without another query.
                        if (purchased){
                            Purchase purchased_inv = inv.getPurchase(sku);
                            i_info.mJsonPurchaseInfo = purchased_inv.getOriginalJson();
                            i_info.mPurchaseSignature = purchased_inv.getSignature();
                        }

                        // Keyed by the SKU from the details, replacing any earlier entry for that
                        // key.
                        mPurchaseManager.addInventory(skuDetail.getSku(), i_info);

                        // Native code is notified only after the map holds the new entry, so a
                        // read from the callback sees current state.
                        onPurchaseUpdated(sku);
                    }

                }
            }
        }
    }

    class ListenPurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener {

        private GooglePurchaseManager mPurchaseManager;

        public ListenPurchaseFinished(GooglePurchaseManager aPurchaseManager) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenPurchaseFinished::ListenPurchaseFinished" );
            mPurchaseManager = aPurchaseManager;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering ListenPurchaseFinished::onIabPurchaseFinished" );
            if (!result.isFailure()) {
                // Only purchase state 0 counts as bought; any other state, or a failed result,
                // changes nothing and sends no notification.
                if (info.getPurchaseState() == 0) {

                    updatePurchaseInventory(info);
                    onPurchaseUpdated(info.getSku());
                }
            }
        }
    }

    /**
     * Implemented in native code; getAllKeys supplies the SKU list both for the inventory query
     * and for the keys walked in its listener.
     */
    private native void onPurchaseUpdated(String sku);
    private native List<String> getAllKeys();

    private Handler activity_handler_;
    private Map<String, InventoryInfo > mInventory;
    private Activity mMainActivity;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Static and 0 here, so every "Entering" debug log is skipped.
     */
    private static int debugMode = 0;

    public GooglePurchaseManager(Activity aMainActivity, String aPublicKey, Handler aActivityHandler) {


        if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering GooglePurchaseManager::GooglePurchaseManager" );
        mMainActivity = aMainActivity;
        activity_handler_ = aActivityHandler;
        mInventory = new HashMap<>();

        // Setup runs asynchronously, and queryPurchases is called only from the setup listener, so
        // no query runs before the helper is ready.
        mHelper = new IabHelper(mMainActivity, aPublicKey);
        mHelper.startSetup(new ListenSetupFinished(this));
    }

    /**
     * Disposes the helper if the object is collected without close having been called.
     */
    protected void finalize() {
        close();
    }

    public void initialize(){
        FnPLog.v(getClass().getName(), "Initialize");
    }

    void queryPurchases(){
        if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering GooglePurchaseManager::queryPurchases" );
        try{
            // Exceptions are logged and swallowed, leaving the inventory as it was.
            mHelper.queryInventoryAsync(true, getAllKeys(),null, new ListenPurchaseInventory(this));
        } catch (Exception e) {
            FnPLog.e(getClass().getName(), "Exception in queryPurchases() " + e.getMessage());
        }

    }

    /**
     * Public, so callers can insert entries too; an existing entry for the SKU is overwritten.
     */
    public void addInventory(String aSku, InventoryInfo aInfo){
        FnPLog.v(getClass().getName(), "New inventory item " + aSku + " Price " + aInfo.mPriceString + " status " + aInfo.mStatus);
        mInventory.put(aSku,aInfo);
    }

    /**
     * Expects an entry for the SKU to exist already from the inventory query, since the stored
     * object is updated in place.
     */
    private void updatePurchaseInventory(Purchase aInfo){
        String sku = aInfo.getSku();

        InventoryInfo i_info = mInventory.get(sku);
        boolean purchased = (aInfo.getPurchaseState() == 0);

        i_info.mStatus = purchased ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
        if( purchased ) {
            i_info.mJsonPurchaseInfo = aInfo.getOriginalJson();
            i_info.mPurchaseSignature = aInfo.getSignature();
        }
        mInventory.put(sku, i_info);
    }

    /**
     * The flow is not launched here; the SKU travels in the "PurchaseKey" extra, which
     * handleActivityResult reads back under request code 10002.
     */
    public void purchase(String aSku){
        if ( mMainActivity != null ){
            Intent data = new Intent();
            data.putExtra("PurchaseKey", aSku);

            // what = 1 (purchase action), arg1 = 10002 (purchase flow request code)
            android.os.Message msg = activity_handler_.obtainMessage(1, 10002, 0, data);
            msg.sendToTarget();
        } else {
            FnPLog.e( getClass().getName(), "Error when trying to purchase " + aSku + " : MainActivity not set");
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering GooglePurchaseManager::handleActivityResult" );
        // Two codes share this entry point: 10002 carries the request posted by purchase, and
        // 10001 is the code given to the launched flow, whose result belongs to the helper.
        if (requestCode == 10002 ) {
            // A result other than RESULT_OK for 10002 is dropped without a log.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("PurchaseKey")) {
                    String purchaseKey = data.getStringExtra("PurchaseKey");
                    try {
                        mHelper.launchPurchaseFlow(mMainActivity, purchaseKey, 10001, new ListenPurchaseFinished(this), "");
                    } catch (Exception e) {
                        FnPLog.e(getClass().getName(), "Exception in the purchase flow for " + purchaseKey + " : " + e.getMessage());
                    }
                } else {
                    FnPLog.e(getClass().getName(), "Unable to purchase, data is invalid");
                }
            }
        } else if( requestCode == 10001 ) {
            // mHelper is null after close, so late results are ignored.
            if (mHelper != null) {
                mHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Only entries currently BOUGHT are rebuilt from stored type, JSON and signature. For example,
     * with ["a","b"] where only "a" is bought, a single purchase is consumed. An entry that fails
     * to rebuild is logged and skipped without stopping the rest.
     */
    public void consume_purchases(List<String> aSku){
        List<Purchase> purchases = new ArrayList<>();
        for (String sku_to_remove : aSku) {
            InventoryInfo i_info = mInventory.get(sku_to_remove);
            if (i_info != null && i_info.mStatus == InventoryInfo.InventoryStatus.BOUGHT) {
                try {
                    purchases.add(new Purchase(i_info.mType, i_info.mJsonPurchaseInfo, i_info.mPurchaseSignature));
                } catch (Exception e) {
                    FnPLog.e(getClass().getName(), "Error when consuming purchase for : " + sku_to_remove + ". Error : " + e.getMessage());
                }
            }
        }
        // Nothing is sent when no purchase qualified, so onConsumeMultiFinished is not called for
        // that request.
        if (purchases.size()>0) {
            try {
                mHelper.consumeAsync(purchases, this);
            } catch (Exception e) {
                FnPLog.e(getClass().getName(), "Exception in the consumption flow " + e.getMessage());
            }
        }
    }
    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results){
        // results is read in step with purchases by index. A consumed entry is no longer bought;
        // a failed consumption leaves the entry as it was.
        for (int ind = 0 ;ind< purchases.size();ind++){
            Purchase aInfo = purchases.get(ind);
            IabResult result = results.get(ind);

            if (result.isSuccess()) mInventory.get(aInfo.getSku()).mStatus = InventoryInfo.InventoryStatus.AVAILABLE;
            // Native code is notified for every purchase in the batch, whether or not its
            // consumption succeeded.
            onPurchaseUpdated(aInfo.getSku());
        }
    }

    public InventoryInfo getInventoryInfo(String aSku){
        // Returns null for a SKU that never got an entry.
        return mInventory.get(aSku);
    }

    /**
     * False both for an unknown SKU and for one that is only available.
     */
    public boolean purchased(String aSku){
        InventoryInfo i_info = mInventory.get(aSku);
        return (i_info!=null && i_info.mStatus==InventoryInfo.InventoryStatus.BOUGHT);
    }

    public Map<String, InventoryInfo > getInventory(){
        // Returns the live map, so changes made by a caller change this manager's state.
        return mInventory;
    }

    /**
     * Repeat calls are harmless because mHelper is cleared after the first dispose; exceptions
     * from dispose are ignored.
     */
    public void close(){
        if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering GooglePurchaseManager::close" );
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception e) {
            }
            mHelper = null;
        }
    }

    public void setPublicKey(String aPublicKey){
        if ( debugMode!=0 ) FnPLog.d( getClass().getName(), "Entering GooglePurchaseManager::setPublicKey" );
        // Relies on mHelper, so it must be called before close.
        mHelper.setPublicKey(aPublicKey);
    }
}
