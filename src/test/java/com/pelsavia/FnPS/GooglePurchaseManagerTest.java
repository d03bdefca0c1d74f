/*
 * Drives GooglePurchaseManager against IabHelper's in-process store and the shadowed native side,
 * checking what lands in the manager's inventory and which updates reach the native side. Each
 * test fills the store's static maps, builds the manager through EngineActivity, then buys or
 * consumes through it. The store screen's answer is routed back with Robolectric's result
 * delivery, so it reaches the manager through the activity as a real result would.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelsavia.FnPS.NativeEngineCaller.EngineActivity;
import com.pelsavia.FnPS.NativeEngineCaller.NativeSide;
import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavia.FnPS", shadows = NativeSide.class)
public class GooglePurchaseManagerTest {
    private EngineActivity mActivity;
    private ShadowActivity.IntentForResult mFlow;

    @Before
    public void setUp() throws Exception {
        // The store's and native side's records are static, so they would carry one test's changes
        // into the next unless cleared here.
        IabHelper.sProducts.clear();
        IabHelper.sOwned.clear();
        IabHelper.sBillingAvailable = true;
        IabHelper.sProducts.put("gem", new SkuDetails("{productId:gem,type:inapp,price:'$1.99',price_amount_micros:1990000}"));
        IabHelper.sProducts.put("sword", new SkuDetails("{productId:sword,type:inapp,price:'$0.99',price_amount_micros:990000}"));
        // shield is asked for but not sold, so the loaded inventory holds only gem and sword.
        NativeSide.sKeys = List.of("gem", "sword", "shield");
        NativeSide.sUpdates.clear();
        mActivity = Robolectric.setupActivity(EngineActivity.class);
    }

    /** The store's answer to a purchase: the test's own call. */
    private static Intent answer(String aSku, int aPurchaseState) {
        // The store stub records a purchaseState of 0 as paid and owned; any other state leaves
        // the item unowned.
        return new Intent().putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig-" + aSku).putExtra(
                IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{productId:" + aSku + ",purchaseState:" + aPurchaseState + "}");
    }

    /** A manager whose store already owns sword, with the native side's record cleared. */
    private GooglePurchaseManager startOwningSword() throws Exception {
        IabHelper.sOwned.put("sword", new Purchase("inapp", "{productId:sword,purchaseState:0}", "sig-sword"));
        GooglePurchaseManager manager = mActivity.startPurchases("key");
        // Drops the updates sent by the initial inventory load, so the test sees only those that
        // its own calls cause.
        NativeSide.sUpdates.clear();
        return manager;
    }

    /** Asks to buy through the caller's Handler; returns the store screen's request code, or -1. */
    private int startPurchase(GooglePurchaseManager aManager, String aSku) {
        aManager.purchase(aSku);
        // The purchase request runs as a message on the main looper, so the looper must be drained
        // before the started activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        mFlow = shadowOf(mActivity).getNextStartedActivityForResult();
        // A result of -1 means no store screen was opened, as when billing setup failed.
        return mFlow == null ? -1 : mFlow.requestCode;
    }

    private void deliver(int aResultCode, Intent aData) {
        // The answer goes to the activity, whose onActivityResult passes it on to the manager.
        shadowOf(mActivity).receiveResult(mFlow.intent, aResultCode, aData);
    }

    @Test
    public void loadsTheStoreInventoryForTheNativeKeys() throws Exception {
        IabHelper.sOwned.put("sword", new Purchase("inapp", "{productId:sword,purchaseState:0}", "sig-sword"));
        GooglePurchaseManager manager = mActivity.startPurchases("key");

        // The updates come in the order of the native keys and only for keys the store sells; the
        // owned sword is reported BOUGHT.
        assertEquals(List.of("gem:AVAILABLE", "sword:BOUGHT"), NativeSide.sUpdates);
        InventoryInfo gem = manager.getInventoryInfo("gem");
        // gem's 1,990,000 micros come out as a price of 1, so the fraction of the unit is dropped.
        assertEquals(1, gem.mPrice);
        assertEquals("$1.99", gem.mPriceString);
        assertEquals("inapp", gem.mType);
        assertEquals("{productId:sword,purchaseState:0}", manager.getInventoryInfo("sword").mJsonPurchaseInfo);
        assertEquals("sig-sword", manager.getInventoryInfo("sword").mPurchaseSignature);
        assertTrue(manager.purchased("sword"));
        assertEquals(2, manager.getInventory().size());
    }

    @Test
    public void failedSetupLeavesTheInventoryEmptyAndSellsNothing() {
        IabHelper.sBillingAvailable = false;
        GooglePurchaseManager manager = mActivity.startPurchases("key");

        assertTrue(manager.getInventory().isEmpty());
        assertEquals(-1, startPurchase(manager, "gem"));
        assertTrue(NativeSide.sUpdates.isEmpty());
    }

    @Test
    public void aPaidPurchaseMakesTheEntryBoughtAndTellsTheNativeSide() {
        GooglePurchaseManager manager = mActivity.startPurchases("key");
        NativeSide.sUpdates.clear();

        // The first store screen is opened with request code 10001.
        assertEquals(10001, startPurchase(manager, "gem"));
        deliver(Activity.RESULT_OK, answer("gem", 0));

        assertTrue(manager.purchased("gem"));
        assertEquals(List.of("gem:BOUGHT"), NativeSide.sUpdates);
    }

    @Test
    public void cancelledUnpaidOrKeylessAnswersChangeNothing() {
        GooglePurchaseManager manager = mActivity.startPurchases("key");
        NativeSide.sUpdates.clear();

        // A cancelled answer, an answer whose state is 1 (unpaid), and an answer with no extras on
        // another request code must all leave gem unbought.
        startPurchase(manager, "gem");
        deliver(Activity.RESULT_CANCELED, answer("gem", 0));
        startPurchase(manager, "gem");
        deliver(Activity.RESULT_OK, answer("gem", 1));
        manager.handleActivityResult(10002, Activity.RESULT_OK, new Intent());

        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        assertFalse(manager.purchased("gem"));
        assertTrue(IabHelper.sOwned.isEmpty());
        assertTrue(NativeSide.sUpdates.isEmpty());
    }

    @Test
    public void consumingMakesABoughtItemAvailableAndSkipsTheRest() throws Exception {
        GooglePurchaseManager manager = startOwningSword();
        // gem is sold but not owned and shield is not sold, so neither of them causes a
        // consumption or an update.
        manager.consume_purchases(List.of("gem", "shield"));
        assertTrue(NativeSide.sUpdates.isEmpty());

        manager.consume_purchases(List.of("sword"));
        assertFalse(manager.purchased("sword"));
        assertEquals(List.of("sword:AVAILABLE"), NativeSide.sUpdates);
        assertTrue(IabHelper.sOwned.isEmpty());
    }

    @Test
    public void aFailedConsumptionKeepsTheItemBought() throws Exception {
        GooglePurchaseManager manager = startOwningSword();
        // Emptying the store makes its consumption of sword fail, while the manager still holds
        // sword as bought.
        IabHelper.sOwned.clear();
        manager.consume_purchases(List.of("sword"));
        assertTrue(manager.purchased("sword"));
        // The native side is still notified, with the status left at BOUGHT.
        assertEquals(List.of("sword:BOUGHT"), NativeSide.sUpdates);
    }

    @Test
    public void afterCloseTheStoresAnswerIsIgnored() {
        GooglePurchaseManager manager = mActivity.startPurchases("key");
        // initialize and setPublicKey are called before buying and close is called twice
        // afterwards; none may throw, and the answer that arrives after close must leave gem
        // unbought.
        manager.initialize();
        manager.setPublicKey("new key");
        startPurchase(manager, "gem");
        manager.close();
        manager.close();
        deliver(Activity.RESULT_OK, answer("gem", 0));
        assertFalse(manager.purchased("gem"));
    }
}
