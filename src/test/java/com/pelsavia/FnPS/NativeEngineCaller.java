/*
 * Stands in for the manager's caller in tests. NativeSide is a Robolectric shadow that replaces
 * the manager's getAllKeys and onPurchaseUpdated. EngineActivity owns the manager and feeds both
 * handler messages and activity results into its handleActivityResult. sKeys decides which SKUs
 * the manager loads, and sUpdates records each notification.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of GooglePurchaseManager's caller, the native engine: its native side as a shadow, and its
 * Activity side, which passes the Handler's message on and forwards onActivityResult.
 */
public class NativeEngineCaller {

    @Implements(GooglePurchaseManager.class)
    public static class NativeSide {
        /**
         * This list must be set before the manager is created, since the inventory load asks for
         * it.
         */
        public static List<String> sKeys;
        public static final List<String> sUpdates = new ArrayList<>();

        @RealObject
        private GooglePurchaseManager mManager;

        @Implementation
        protected List<String> getAllKeys() {
            return sKeys;
        }

        @Implementation
        protected void onPurchaseUpdated(String aSku) {
            // Reads the status at the time of the call, so each entry shows the state the manager
            // had just set, e.g. "gem:BOUGHT".
            sUpdates.add(aSku + ":" + mManager.getInventoryInfo(aSku).mStatus);
        }
    }

    public static class EngineActivity extends Activity {
        private GooglePurchaseManager mManager;
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message aMessage) {
                // A message with what 1 counts as a successful result, with arg1 as the request
                // code and obj as the data; other messages are dropped.
                if (aMessage.what == 1) mManager.handleActivityResult(aMessage.arg1, RESULT_OK, (Intent) aMessage.obj);
            }
        };

        public GooglePurchaseManager startPurchases(String aPublicKey) {
            return mManager = new GooglePurchaseManager(this, aPublicKey, mHandler);
        }

        @Override
        protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
            // startPurchases must have run first, since mManager is null until then.
            mManager.handleActivityResult(aRequestCode, aResultCode, aData);
        }
    }
}
