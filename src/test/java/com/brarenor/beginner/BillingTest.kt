/*
 * Robolectric tests of billing as the page drives it, all against StandInStore: product ids,
 * cached details, product info, purchase outcomes, consumption, and the check of purchases found
 * at connect. Each test seeds the store, calls the bridge, then waits for the reply loaded into
 * the WebView or reads the Room cache.
 */
package com.brarenor.beginner

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.brarenor.beginner.billingrepo.localdb.LocalBillingDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppHarness() {
    /**
     * The cache is read only inside onBridge, because Room rejects queries on the main thread.
     */
    private val cache get() = LocalBillingDb.getInstance(controller.get())

    @Test
    fun productListKeepsIdsOnceAndCachesStoreDetails() {
        sellInStore("lesson1", "Lesson 1", "1.99")
        // The repeated lesson1 is kept once and first-seen order stays: three ids go in and two
        // come out.
        onBridge { addProductId(arrayOf("lesson1", "lesson2", "lesson1")) }
        assertArrayEquals(arrayOf("lesson1", "lesson2"), bridge.billingViewModel.getProductIds())
        onBridge { getProductIds() }

        assertEquals("Lesson 1", onBridge { cache.skuDetailsDao().getById("lesson1")?.title })
        // The store has no details for lesson2 yet, so nothing is cached; once the store sells it,
        // updateProductInfo fetches and caches its price.
        assertNull(onBridge { cache.skuDetailsDao().getById("lesson2") })
        sellInStore("lesson2", "Lesson 2", "2.99")
        onBridge { updateProductInfo() }
        assertEquals("2.99", onBridge { cache.skuDetailsDao().getById("lesson2")?.price })
    }

    @Test
    fun productInfoFollowsInputOrderAndDropsIdsWithoutDetails() {
        sellInStore("lesson1", "Lesson 1", "1.99")
        sellInStore("lesson2", "Lesson 2", "2.99")
        StandInStore.putPurchase("inapp", purchase("lesson1", "token1")) // its signature does not verify
        // Entries follow the requested order, lesson2 before lesson1, and missing is dropped; the
        // owned but unverified lesson1 gets only storeId, title and price.
        assertEquals(
            """{"r":[{"storeId":"lesson2","title":"Lesson 2","price":"2.99"}, {"storeId":"lesson1","title":"Lesson 1","price":"1.99"}]}""",
            onBridge { getProductInfo(arrayOf("lesson2", "missing", "lesson1")) }
        )
        // With no known id, the list is empty rather than absent.
        assertEquals("""{"r":[]}""", onBridge { getProductInfo(arrayOf("missing")) })
    }

    @Test
    fun purchaseIsCanceledByDefaultAndSucceedsWhenTheStoreSellsIt() {
        sellInStore("lesson1", "Lesson 1", "1.99")
        // With no outcome set, the flow ends canceled: the page hears "canceled", the pending id
        // is cleared and nothing is owned.
        onBridge { PurchaseProduct("lesson1") }
        waitFor { lastSent == purchaseEvent("canceled", "lesson1") }
        assertNull(bridge.product_store_id)
        assertTrue(owned().isEmpty())

        // An OK outcome with a purchase reports the result text succeded and leaves token1 owned.
        StandInStore.setNextFlowOutcome(BillingResponseCode.OK, purchase("lesson1", "token1"))
        onBridge { PurchaseProduct("lesson1") }
        waitFor { lastSent == purchaseEvent("succeded", "lesson1") }
        assertEquals(listOf("token1"), owned())
    }

    @Test
    fun purchaseOfAnIdWithoutDetailsStartsNothing() {
        // An outcome is queued, but the id has no cached details, so no flow starts and nothing
        // new is sent.
        StandInStore.setNextFlowOutcome(BillingResponseCode.OK, purchase("missing", "token1"))
        val before = lastSent
        onBridge { PurchaseProduct("missing") }
        // One pass of the main looper lets any posted reply land before the check.
        waitFor { true }
        assertEquals(before, lastSent)
        assertTrue(owned().isEmpty())
    }

    @Test
    fun purchaseConsumesTheOwnedCopyFirst() {
        sellInStore("lesson1", "Lesson 1", "1.99")
        // The old copy is consumed before the flow runs, so only the new token is owned
        // afterwards.
        StandInStore.putPurchase("inapp", purchase("lesson1", "old"))
        StandInStore.setNextFlowOutcome(BillingResponseCode.OK, purchase("lesson1", "new"))
        onBridge { PurchaseProduct("lesson1") }
        waitFor { lastSent == purchaseEvent("succeded", "lesson1") }
        assertEquals(listOf("new"), owned())
    }

    @Test
    fun consumeRemovesOnlyThatProductsPurchases() {
        StandInStore.putPurchase("inapp", purchase("lesson1", "token1"))
        StandInStore.putPurchase("inapp", purchase("lesson1", "token2"))
        StandInStore.putPurchase("inapp", purchase("lesson2", "token3"))
        onBridge { addProductId(arrayOf("lesson1")) }
        onBridge { consumeProduct("lesson1") }
        // Both lesson1 tokens are consumed and only lesson2's token3 stays.
        waitFor { owned() == listOf("token3") }
    }

    @Test
    fun purchasesAtConnectStayBehindTheSignatureCheck() {
        StandInStore.putPurchase("inapp", purchase("lesson1", "token1"))
        StandInStore.putPurchase("inapp", purchase("lesson2", "token2", Purchase.PurchaseState.PENDING))
        runBlocking { bridge.billingViewModel.queryPurchases().join() } // what setup finished starts
        onBridge { getPurchaesInfo() }

        // Neither purchase verifies, so none is cached, token1 is not acknowledged, both stay
        // owned, and the page gets no purchase info.
        assertTrue(onBridge { cache.purchaseDao().getPurchases() }.isEmpty())
        assertFalse(StandInStore.isAcknowledged("token1"))
        assertEquals(listOf("token1", "token2"), owned())
        assertTrue(onBridge { billingViewModel.getPurchasesInfo() }.isEmpty())
    }

    @Test
    fun eachPurchaseOutcomeIsReportedForItsProduct() {
        sellInStore("lesson1", "Lesson 1", "1.99")
        val bought = purchase("lesson1", "token1")
        // Each of these codes maps to its own result text, and both clear the pending id.
        for ((code, result) in listOf(
            BillingResponseCode.SERVICE_DISCONNECTED to "disconnected",
            BillingResponseCode.ITEM_ALREADY_OWNED to "already_owned"
        )) {
            StandInStore.setNextFlowOutcome(code, bought)
            onBridge { PurchaseProduct("lesson1") }
            waitFor { lastSent == purchaseEvent(result, "lesson1") }
            assertNull(bridge.product_store_id)
        }

        // ERROR with no purchase reports "error" but keeps the id.
        StandInStore.setNextFlowOutcome(BillingResponseCode.ERROR)
        onBridge { PurchaseProduct("lesson1") }
        waitFor { lastSent == purchaseEvent("error", "lesson1") }
        assertEquals("lesson1", bridge.product_store_id) // kept for the page to try again
    }
}
