/* Stand-in for the store's billing library (its Kotlin extensions), which no registry serves here (see README). */
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** consumeAsync, suspended until the store answers. */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): BillingResult =
    suspendCoroutine { continuation ->
        consumeAsync(params) { billingResult, _ -> continuation.resume(billingResult) }
    }
