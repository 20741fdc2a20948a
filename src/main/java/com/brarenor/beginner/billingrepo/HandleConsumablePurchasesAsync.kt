package com.brarenor.beginner.billingrepo

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Returns the launched Job so callers can join it and wait until every purchase in consumables has
 * been handled.
 */
internal fun BillingRepository.handleConsumablePurchasesAsync(consumables: List<Purchase>) : Job {
    return CoroutineScope(Job() + Dispatchers.IO).launch {
        Log.d("BillingRepository", "handleConsumablePurchasesAsync called")
        for (purchase in consumables) {
            Log.d("BillingRepository", "handleConsumablePurchasesAsync foreach it is $purchase")
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            val count = AtomicInteger()
            val job = CoroutineScope(Job() + Dispatchers.IO).launch {
                playStoreBillingClient.consumeAsync(
                    params,
                    { billingResult, _ ->
                        println("Return from Client.consumeAsync")
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                disburseConsumableEntitlements(purchase)
                            }
                            else -> {
                                Log.w("BillingRepository", billingResult.debugMessage)
                            }
                        }
                        // This runs on OK and on failure alike, so a failed consume also ends the
                        // wait below.
                        count.incrementAndGet()
                    })
            }
            // Wait for this purchase's consume callback before going on, so the client connection
            // to the Play Store is not ended before it has been made.

            var timeout = 0
            // Polls every 500 ms for at most 30 * 1000 ms. If no callback arrives, that is 60
            // sleeps before moving on.
            while (count.get() < 1 && (timeout < (30 * 1000))) {
                // Time out if taking longer than 30 seconds
                Thread.sleep(500L)
                timeout += 500
            }

            // On timeout a debug message is logged and execution continues
            if (timeout >= (30 * 1000)) {
                Log.d("BillingRepository", "Timeout reached waiting for consumeAsync")
            }
            println("Straight after the call to Client.consumeAsync")
            //suspend this function until the client.consumeAsync callback has been called
            job.join()
            println("End of HandleConsumablePurchasesAsync")
        }
    }

}
