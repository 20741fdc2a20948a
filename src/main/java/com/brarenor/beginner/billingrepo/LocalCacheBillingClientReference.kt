/*
 * Returns a bound reference to the repository's localCacheBillingClient property, so each get
 * reads its current value.
 */
package com.brarenor.beginner.billingrepo

internal fun BillingRepository.localCacheBillingClientReference() = this::localCacheBillingClient
