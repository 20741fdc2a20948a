package com.brarenor.beginner.billingrepo

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import kotlin.jvm.internal.Ref

/**
 * Writes the purchaseTime of a history record matching productId into time. With several matches
 * the last wins, and with none time is unchanged.
 */
internal class PurchaseHistoryTimeListener(
    private val productId: String,
    private val time: Ref.LongRef
    ) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<PurchaseHistoryRecord>
    ) {
        for (purchase in purchasesList) {
            if (purchase.sku == productId) {
                time.element = purchase.purchaseTime
                println("Found: ${time.element}. Robin.")
            }
        }
    }
}
