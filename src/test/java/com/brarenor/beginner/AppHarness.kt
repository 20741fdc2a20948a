/*
 * A base class for Robolectric tests. Before each test it resets StandInStore and the shared
 * product list, launches MainActivity, takes the WebView and its "Android" bridge, and empties the
 * database. Tests then call the bridge through onBridge, run main-thread work with waitFor, and
 * read the app's replies through lastSent.
 */
package com.brarenor.beginner

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.StandInStore
import com.brarenor.beginner.billingrepo.BillingRepository
import com.brarenor.beginner.billingrepo.localdb.LocalBillingDb
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Launches MainActivity as the host would and plays the page: bridge calls come from a thread of
 * their own with a Looper, and what the app sends back is read from the WebView's loaded URLs.
 */
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var webView: WebView
    lateinit var bridge: JSCommunication
    /**
     * JUnit creates one instance per test, so each test gets a fresh looper thread, which
     * quitBridge ends.
     */
    private val bridgeThread = HandlerThread("JavaBridge").apply { start() }

    val lastSent: String? get() = shadowOf(webView).lastLoadedUrl

    @Before
    fun launch() {
        // StandInStore and INAPP_SKUS are static and outlive a test, so they are cleared before
        // the activity is built.
        StandInStore.reset()
        BillingRepository.GameSku.INAPP_SKUS.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as JSCommunication
        // This runs on the bridge thread because Room refuses clearAllTables on the main thread.
        onBridge { LocalBillingDb.getInstance(activity).clearAllTables() }
    }

    @After
    fun quitBridge() {
        bridgeThread.quit()
    }

    /** Calls the bridge as the page does and waits for the call to return. */
    fun <T> onBridge(call: JSCommunication.() -> T): T {
        var result: Result<T>? = null
        // runCatching carries any exception back, so getOrThrow rethrows it on the test thread
        // instead of losing it on the looper.
        Handler(bridgeThread.looper).post { result = runCatching { bridge.call() } }
        // Idling runs the posted call, so result is set before it is read.
        shadowOf(bridgeThread.looper).idle()
        return result!!.getOrThrow()
    }

    /** Runs the main thread's due work until [done], for at most five seconds. */
    fun waitFor(done: () -> Boolean) {
        // 100 rounds of 50 ms give the five seconds.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    fun sellInStore(id: String, title: String, price: String) = StandInStore.putSkuDetails(
        SkuDetails("""{"productId":"$id","type":"inapp","title":"$title","price":"$price"}""")
    )

    /**
     * Every purchase carries the same fixed signature; BillingTest relies on it not verifying.
     */
    fun purchase(id: String, token: String, state: Int = Purchase.PurchaseState.PURCHASED) = Purchase(
        """{"productId":"$id","purchaseToken":"$token","purchaseTime":1600000000000,"purchaseState":$state}""", "c2lnbmF0dXJl"
    )

    fun owned(): List<String> = StandInStore.owned(BillingClient.SkuType.INAPP).map { it.purchaseToken }

    fun purchaseEvent(result: String, storeId: String?) =
        "javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"$result\", storeId: \"$storeId\" });"
}
