package com.pelsavia.FnPS;

/**
 * One SKU's entry in GooglePurchaseManager's inventory; the native side reads these fields.
 */
public class InventoryInfo {
    public enum InventoryStatus { AVAILABLE, BOUGHT }

    public InventoryStatus mStatus;
    public long mPrice;
    public String mPriceString;
    public String mType;
    public String mJsonPurchaseInfo;
    public String mPurchaseSignature;
}
