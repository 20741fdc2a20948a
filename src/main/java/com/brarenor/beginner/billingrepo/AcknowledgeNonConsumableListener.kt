/*
 * Receives the result of acknowledging a non-consumable purchase. Only an OK response code hands
 * the stored purchase to the repository's disburseNonConsumableEntitlement; any other code just
 * logs its debug message.
 */
package com.brarenor.beginner.billingrepo

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal class AcknowledgeNonConsumableListener(
    val purchase: Purchase,
    private val repository: BillingRepository
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // A failure grants nothing here and does not retry the acknowledgement.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            // Handle token acknowledgement failure
            Log.d("BillingRepository", "acknowledgeNonConsumablePurchasesAsync response is " +
                    "${billingResult.debugMessage}")
        } else {
            repository.disburseNonConsumableEntitlement(purchase)
        }
    }
}
