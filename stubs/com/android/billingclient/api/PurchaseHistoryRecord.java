/* Stand-in for the store's billing library, which no registry serves here (see README). */
package com.android.billingclient.api;

/** A past purchase of a product, consumed or not. */
public final class PurchaseHistoryRecord {
    private final String sku;
    private final long purchaseTime;

    /**
     * Built from a Purchase and keeps only SKU and time, unlike the library's record.
     */
    PurchaseHistoryRecord(Purchase purchase) {
        this.sku = purchase.getSku();
        this.purchaseTime = purchase.getPurchaseTime();
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
