package com.brarenor.beginner.billingrepo

import com.android.billingclient.api.BillingClient
import com.brarenor.beginner.billingrepo.BillingRepository.GameSku
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * When productId is an in-app SKU, it is added to CONSUMABLE_SKUS for this call. It is removed at
 * the end whether or not it was already there.
 */
internal suspend fun BillingRepository.consumeProduct(productId: String) {
    if (GameSku.INAPP_SKUS.contains(productId)) {
        // If the productId isn't already in the CONSUMABLE_SKUS, the block below will update
        // the CONSUMABLE_SKUS to include it before calling handleConsumablePurchasesAsync.
        if (!GameSku.CONSUMABLE_SKUS.contains(productId)) {
            GameSku.CONSUMABLE_SKUS.add(productId)
        }
    }
    //Generate a new coroutine and suspend execution of consumeProduct while waiting for
    //the result to come back
    val job = CoroutineScope(Job() + Dispatchers.IO).launch {
        // Query the in-app purchases currently owned
        val queryPurchasesResult = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases = queryPurchasesResult.purchasesList
        // If there are no purchases, nothing is consumed
        purchases?.let {
            // If the purchase we seek is in the purchases list, call the handleConsumablePurchasesAsync
            // with this list of purchase(s) only
            if (it.size > 0) {
                for (purchase in purchases) {
                    // Only purchases whose sku matches productId are consumed. Each is joined
                    // before the next one starts.
                    if (purchase.sku.equals(productId)) {
                        println("Starting the HandleConsumableAsync")
                        val consumableJob = handleConsumablePurchasesAsync(listOf(purchase))
                        consumableJob.join()
                        println("Finished the HandleConsumableAsync (?)")
                    }
                }
            }
        }

    }
    println("I come before the join inside consumeProduct")
    // Suspend the function while the callbacks are carried out, then finish the function
    job.join()
    println("I come after the join inside consumeProduct")
    // This runs only after job has finished, so CONSUMABLE_SKUS still holds productId while the
    // consume callbacks run.
    if (GameSku.CONSUMABLE_SKUS.contains(productId)) {
                GameSku.CONSUMABLE_SKUS.remove(productId)
            }
    println("I come at the end of consumeProduct")
    }
