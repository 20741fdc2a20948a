/*
 * Called by the consume flow once a purchase's consume succeeds.
 */
package com.brarenor.beginner.billingrepo

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun BillingRepository.disburseConsumableEntitlements(purchase: Purchase) {
    // A fresh scope with its own Job, so launch returns at once and nothing waits on it.
    CoroutineScope(Job() + Dispatchers.IO).launch {
        // No entitlement is granted here
    }
}
