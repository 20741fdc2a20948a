/*
 * Scans purchase history for records whose SKU equals productId and writes their purchase time
 * into an AtomicLong supplied by the caller. Any holder of that AtomicLong can read the result.
 */
package com.brarenor.beginner.billingrepo

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import java.util.concurrent.atomic.AtomicLong

internal class PurchaseHistoryTimeListener(
    private val productId: String,
    private val time: AtomicLong
    ) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<PurchaseHistoryRecord>
    ) {
        for (purchase in purchasesList) {
            if (purchase.sku == productId) {
                // If several records match, the last one in the list wins; if none match, the
                // previous value stays.
                time.set(purchase.purchaseTime)
                println("Found: ${time.get()}. Robin.")
            }
        }
    }
}
