/*
 * Wraps one Play BillingClient and the LocalBillingDb cache in a process-wide singleton, and
 * reports purchase outcomes to a web page through JSCommunication. startDataSourceConnections must
 * run first: it builds the client and starts the connection, and a successful setup fetches SKU
 * details into the cache and runs a purchase query. Purchases go through processPurchases, whether
 * queried or delivered to onPurchasesUpdated. It keeps signed PURCHASED items, stores them, and
 * splits them into consumables and non-consumables using the shared GameSku lists. The
 * JavaScript-facing methods register product ids in GameSku, block while details refresh, and then
 * read the results from the cache.
 */
package com.brarenor.beginner.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.brarenor.beginner.billingrepo.consumeProduct as consumeOwnedPurchases
import com.brarenor.beginner.JSCommunication
import com.brarenor.beginner.billingrepo.localdb.AugmentedSkuDetails
import com.brarenor.beginner.billingrepo.localdb.Entitlement
import com.brarenor.beginner.billingrepo.localdb.LocalBillingDb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.json.JSONObject

/*  ********************************************************************************************************************
 *   BillingRepository
 *   This singleton class wraps the Android BillingClient for interacting with Google Play for in-app
 *   purchases.
 *   *****************************************************************************************************************
 */

class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Created by instantiateAndConnectToPlayBillingService; because it is lateinit, any use before
     * startDataSourceConnections throws UninitializedPropertyAccessException.
     */
    internal lateinit var playStoreBillingClient: BillingClient
    /**
     * Assigned by startDataSourceConnections or, earlier, by either lazy LiveData below, whichever
     * runs first; both paths use LocalBillingDb.getInstance.
     */
    internal lateinit var localCacheBillingClient: LocalBillingDb

    val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        // The lazy block may run before startDataSourceConnections, so it sets up the cache itself
        // rather than reading an uninitialized lateinit.
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        // Evaluated only once per repository, so every caller shares the same LiveData object.
        localCacheBillingClient.skuDetailsDao().getSubscriptionSkuDetails()
    }
    /**
     * Same lazy pattern as the subscription list, reading the in-app SKU rows instead.
     */
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.skuDetailsDao().getInappSkuDetails()
    }

    /**
     * Must be called before any method that touches playStoreBillingClient; startConnection
     * returns at once and its outcome arrives later in onBillingSetupFinished.
     */
    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")
        instantiateAndConnectToPlayBillingService()
        localCacheBillingClient = LocalBillingDb.getInstance(application)
    }

    fun endDataSourceConnections() {
        // Only the Play client is closed; localCacheBillingClient is left as it is.
        playStoreBillingClient.endConnection()
        Log.d(LOG_TAG, "startDataSourceConnections")
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // enablePendingPurchases lets Play return PENDING purchases, which processPurchases only
        // logs; setListener(this) routes every purchase result to onPurchasesUpdated.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this).build()
        connectToPlayBillingService()
    }

    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Returns true only when a new connection attempt was started, and false if the client is
        // already ready.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            // On success, refreshes in-app and subscription SKU details and then reconciles owned
            // purchases; each querySkuDetailsAsync call can hold this callback for up to 3 seconds
            // while it polls.
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                querySkuDetailsAsync(BillingClient.SkuType.INAPP, GameSku.INAPP_SKUS)
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, GameSku.SUBS_SKUS)
                queryPurchasesAsync()
            }
            // BILLING_UNAVAILABLE and all other failures are only logged; nothing is retried from
            // here.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
            else -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnects on every disconnect; a successful setup then runs the full refresh in
        // onBillingSetupFinished again.
        connectToPlayBillingService()
    }

    /*****************************************************************************************************************
     *   UPDATE RECEIPTS
     *   Returns a list of purchase receipts for the in-store and subscription products. Purchases are asynchronously
     *   fed back into the processPurchases().
     *   ***************************************************************************************************************
     */

    fun queryPurchasesAsync(): Job {
        Log.d(LOG_TAG, "queryPurchasesAsync called")
        // A HashSet merges the in-app and subscription results, so a purchase returned by both
        // queries is processed once.
        val purchasesResult = HashSet<Purchase>()
        // queryPurchases answers synchronously, so this method does its querying on the caller's
        // thread; result and purchasesList are treated as nullable.
        var result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(
            LOG_TAG,
            "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}"
        )
        result?.purchasesList?.apply { purchasesResult.addAll(this) }

        // Subscriptions are queried only when the feature check returns OK; a disconnect there
        // triggers a reconnect and skips subscriptions this time.
        if (isSubscriptionSupported()) {
            result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            result?.purchasesList?.apply { purchasesResult.addAll(this) }
            Log.d(
                LOG_TAG,
                "queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}"
            )
        }
        System.out.println("HELLOOO!! 2")
        // Returns the Job of processPurchases; callers can join it to wait until the purchases are
        // stored and handed on.
        return processPurchases(purchasesResult)
    }

    /**
     * Keeps the purchased items with a valid signature, stores them in the local cache and then
     * handles the consumables and acknowledges the non-consumables, asynchronously.
     */
    private fun processPurchases(purchasesResult: Set<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // Each call runs in a fresh IO scope, so the work is tied to no caller's lifecycle;
            // the returned Job is its only handle.
            Log.d(LOG_TAG, "processPurchases called")
            // Collects only PURCHASED items whose signature verifies; ones that fail verification
            // are dropped without a log line.
            val validPurchases = HashSet<Purchase>(purchasesResult.size)
            Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")
            purchasesResult.forEach { purchase ->
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (isSignatureValid(purchase)) {
                            validPurchases.add(purchase)
                        }
                    }

                    // Pending purchases are logged but neither stored nor acknowledged here.
                    Purchase.PurchaseState.PENDING -> {
                        Log.d(
                            LOG_TAG,
                            "Received a pending purchase of SKU: ${purchase.sku}"
                        )
                    }

                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    }
                }
            }

            // partition keeps order: first holds SKUs listed in GameSku.CONSUMABLE_SKUS, second
            // the rest. Example: with CONSUMABLE_SKUS = [coins], valid purchases coins and noads
            // split into [coins] and [noads].
            val pair = validPurchases.partition {
                GameSku.CONSUMABLE_SKUS.contains(it.sku)
            }
            val consumables = pair.first
            val nonConsumables = pair.second

            Log.d(
                LOG_TAG,
                "processPurchases consumables content $consumables"
            )
            Log.d(
                LOG_TAG,
                "processPurchases non-consumables content $nonConsumables"
            )

            // Read only to log how many purchase rows are cached before the insert.
            val testQuery = localCacheBillingClient.purchaseDao().getPurchases()
            Log.d(LOG_TAG, "processPurchases purchases in the lcl db ${testQuery.size}")

            // Every valid purchase, consumable or not, is written to the cache before either
            // handler starts.
            validPurchases.toTypedArray().let {
                localCacheBillingClient.purchaseDao().insert(*it)
            }

            // Both handlers start their own asynchronous work and return at once, so this
            // coroutine ends without waiting for disbursement or acknowledgement.
            handleConsumablePurchasesAsync(consumables)
            acknowledgeNonConsumablePurchasesAsync(nonConsumables)
            System.out.println("HELLOOO!! 3")
        }

    /**
     * Here your app will disburse the item/items that a user has purchased of type inapp.
     */
    @WorkerThread
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // Each purchase gets its own coroutine from disburseConsumableEntitlements; nothing
            // here joins them.
            consumables.forEach {
                disburseConsumableEntitlements(it)
            }
        }

    /**
     * Acknowledges the non-consumable purchases; each acknowledged purchase is then disbursed.
     */
    @WorkerThread
    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: List<Purchase>) {
        // Each purchase gets its own acknowledgement request keyed by its purchase token; the
        // listener receives the purchase and this repository, so the result is handled outside
        // this method.
        nonConsumables.forEach { purchase ->
            val params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            playStoreBillingClient.acknowledgePurchase(params, AcknowledgeNonConsumableListener(purchase, this))
        }
    }

    internal fun disburseNonConsumableEntitlement(
        purchase: Purchase
    ) = CoroutineScope(Job() + Dispatchers.IO).launch {
        // The DAO delete is called directly, so it runs inside this IO coroutine rather than on
        // the caller's thread.
        localCacheBillingClient.let {
            //here's where you'd grant a user a non-consumable entitlement.
            it.purchaseDao().delete(purchase)
        }
    }

    /**
     * Verifies the signature of the purchase with the app's public key.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Checks the purchase's original JSON against its signature with the embedded key; this
        // boolean alone decides whether processPurchases and getPurchasesInfo keep the purchase.
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY,
            purchase.originalJson, purchase.signature
        )
    }

    private fun isSubscriptionSupported(): Boolean {
        val billingResult =
            playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        // Stays false for every response code except OK.
        var succeeded = false
        when (billingResult.responseCode) {
            // A disconnect starts a reconnect but still reports false, so the caller skips
            // subscriptions this round.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()

            BillingClient.BillingResponseCode.OK -> succeeded = true

            else -> Log.w(
                LOG_TAG,
                "isSubscriptionSupported() error: ${billingResult.debugMessage}"
            )
        }
        return succeeded
    }


    /*****************************************************************************************************************
     *   UPDATE PRODUCT PRICES
     *   These methods  are used to refresh the prices of all products, allows get info for a specific product
     *   *****************************************************************************************************************
     */

    // Waits up to 3 seconds for the Play Store to answer, polling every 500 ms
    @WorkerThread
    private fun querySkuDetailsAsync(
        @BillingClient.SkuType skuType: String,
        skuList: List<String>
    ): Job? {
        // skuList can include in-app ids added at run time through addProductId, so each call asks
        // Play about the list's current contents.
        val params =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()

        // Assigned inside the callback only on OK, so the method returns null on error, on
        // timeout, or when the callback fires after the wait ends.
        var job: Job? = null

        // Set by the callback once Play answers, whatever the response code; the loop below polls
        // it.
        var received = false
        Log.d(LOG_TAG, "querySkuDetailsAsync for $skuType")
        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The cache write runs in its own IO coroutine; updateProductInfo joins this Job
                // to wait for the rows.
                job = CoroutineScope(Job() + Dispatchers.IO).launch {
                    // A null details list inserts nothing; otherwise rows are inserted or updated
                    // one at a time.
                    skuDetailsList?.forEach {
                        localCacheBillingClient.skuDetailsDao().insertOrUpdate(it)
                    }
                }
            } else {
                Log.d(LOG_TAG, billingResult.debugMessage)
            }
            received = true
        }

        var waited = 0
        // Sleeps in 500 ms steps until the callback fires, with at most 6 sleeps. Example: an
        // answer at 1200 ms is seen after the third sleep, at 1500 ms, and no answer exits at 3000
        // ms.
        while (!received && waited < 3000) {
            Thread.sleep(500)
            waited += 500
        }
        if (!received) {
            Log.d(LOG_TAG, "Timeout reached waiting for SkuDetails")
        } else {
            Log.d(LOG_TAG, "Return received from SkuDetails")
        }

        return job
    }


    /*****************************************************************************************************************
     *   PRODUCT SPECIFIC FUNCTIONS
     *   These methods  are used to execute processes for individual products, like launching the process to buy a product.
     *   *****************************************************************************************************************
     */

    @Throws(InterruptedException::class, JSONException::class)
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        // Rebuilds a SkuDetails from the cached JSON; malformed JSON throws JSONException to the
        // caller.
        launchBillingFlow(activity, SkuDetails(augmentedSkuDetails.originalJson))
    }

    @Throws(InterruptedException::class)
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        System.out.println("Starting billing flow...")

        // Blocks the calling thread until the package-level consumeProduct, imported as
        // consumeOwnedPurchases, returns for this SKU.
        runBlocking {
            consumeOwnedPurchases(skuDetails.sku)
        }
        System.out.println("I come straight after getInfo")


        // Pauses a further 200 ms on the calling thread before building the flow.
        Thread.sleep(200)
        val oldSku = getOldSku(skuDetails.sku)
        val purchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // Remembers the SKU so onPurchasesUpdated can name it in the canceled and error reports,
        // which have no purchase list to read it from.
        JSCommunication.instance.product_store_id = skuDetails.sku
        // The purchase outcome is delivered to onPurchasesUpdated through the listener set on the
        // client.
        playStoreBillingClient.launchBillingFlow(activity, purchaseParams)

    }

    private fun getOldSku(productSku: String?): String? {
        var oldSku: String? = null
        // A null or non-subscription SKU returns null at once; otherwise oldSku is returned as
        // initialised.
        if (productSku == null || !GameSku.SUBS_SKUS.contains(productSku)) {
            return null
        }
        return oldSku
    }

    /**
     * This is the callback for when a purchase is finished and its state has changed.
     * The outcome is reported to the web view.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        System.out.println("function: onPurchasesUpdated")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    // A successful batch goes to processPurchases for storage and acknowledgement,
                    // but the page is notified right away without waiting for that Job.
                    processPurchases(purchases.toSet())
                }
                System.out.println("BillingResponseCode: OK")
                // Only the first purchase's SKU is reported, so a batch of several purchases still
                // produces one succeeded event.
                if (purchases != null) {
                    JSCommunication.instance.webView
                        .loadUrl("javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"succeded\", storeId: " + jsString(purchases[0].sku) + " });")
                    // Cleared after each reported outcome, so the next canceled or error report
                    // does not reuse a stale SKU.
                    JSCommunication.instance.product_store_id = null
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                System.out.println("BillingResponseCode: USER_CANCELED")
                // A cancel carries no purchase list, so the SKU stored by launchBillingFlow is
                // reported; if none was stored, jsString sends the text null.
                JSCommunication.instance.webView.loadUrl(
                    "javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"canceled\", storeId: " + jsString(JSCommunication.instance.product_store_id) + " });"
                )
                JSCommunication.instance.product_store_id = null
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                System.out.println("BillingResponseCode: SERVICE_DISCONNECTED")
                if (purchases != null) {
                    JSCommunication.instance.webView
                        .loadUrl("javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"disconnected\", storeId: " + jsString(purchases[0].sku) + " });")
                    JSCommunication.instance.product_store_id = null
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                //item already owned? call queryPurchases to verify and process all such items
                Log.d(LOG_TAG, billingResult.debugMessage)
                // Re-queries all owned purchases so that an item Play already holds is stored and
                // processed locally.
                queryPurchasesAsync()
                System.out.println("BillingResponseCode: ITEM_ALREADY_OWNED")
                if (purchases != null) {
                    JSCommunication.instance.webView.loadUrl(
                        "javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"already_owned\", storeId: " + jsString(purchases[0].sku) + " });"
                    )
                    JSCommunication.instance.product_store_id = null
                }
            }
            else -> {
                Log.i(LOG_TAG, billingResult.debugMessage)
                // Other failures report error with the stored SKU; unlike the other branches, this
                // one leaves product_store_id set.
                JSCommunication.instance.webView.loadUrl(
                    "javascript:callbackFromAndroid(\"PURCHASE_EVENT\", { result: \"error\", storeId: " + jsString(JSCommunication.instance.product_store_id) + " });"
                )
            }
        }
    }

    private fun jsString(value: String?): String =
        JSONObject.quote(value.toString()).replace("%", "\\u0025")

    /**
     * Returns the launched Job, which handleConsumablePurchasesAsync does not keep.
     */
    private fun disburseConsumableEntitlements(
        purchase: Purchase
    ) = CoroutineScope(Job() + Dispatchers.IO).launch {
        //here's where you'd update any inventory, etc of a user's consumable purchase
    }

    @WorkerThread
    internal suspend fun insert(entitlement: Entitlement) {
        // Switches to IO for the DAO insert, so callers may suspend from any dispatcher.
        withContext(Dispatchers.IO) {
            localCacheBillingClient.entitlementsDao().insert(entitlement)
        }
    }

    /**
     * Process-wide lists shared by all callers, with no locking. INAPP_SKUS grows through
     * addProductId, CONSUMABLE_SKUS drives the processPurchases split, and SUBS_SKUS is queried at
     * setup and checked by getOldSku.
     */
    internal object GameSku {
        var INAPP_SKUS = mutableListOf<String>()
        var CONSUMABLE_SKUS = mutableListOf<String>()
        var SUBS_SKUS = mutableListOf<String>()
    }

    companion object {
        private const val LOG_TAG = "BillingRepository"

        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a fully published
         * repository.
         */
        @Volatile
        private var INSTANCE: BillingRepository? = null

        /**
         * Double-checked locking: the fast path skips the lock once INSTANCE is set, and the
         * second check inside the lock stops two threads from each creating one. The Application
         * passed by the first caller is kept for the singleton's lifetime.
         */
        fun getInstance(application: Application): BillingRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(application).also { INSTANCE = it }
            }
    }

    fun addProductId(productId: String) {
        // Keeps INAPP_SKUS free of duplicates, so a repeated id is not sent to Play twice.
        if (!GameSku.INAPP_SKUS.contains(productId)) {
            GameSku.INAPP_SKUS.add(productId) //adding the productId to the list of products
        }
    }

    fun getProductIds(): Array<String> {
        // Returns a copy, so later additions do not change an array a caller already holds.
        return GameSku.INAPP_SKUS.toTypedArray()
    }

    fun updateProductInfo() {
        System.out.println("updateProductInfo() called")
        System.out.println(GameSku.INAPP_SKUS)
        System.out.println("Updating...")

        // Blocks the calling thread for the poll of up to 3 seconds in querySkuDetailsAsync and
        // then for the cache write. On return the rows are stored, provided Play answered in time.
        runBlocking {
            val job = querySkuDetailsAsync(BillingClient.SkuType.INAPP, GameSku.INAPP_SKUS)
            job?.join()
            System.out.println("querySkuDetailsAsync completed")
            // A null job means Play returned an error or did not answer within the wait, and the
            // cache is left as it was.
            if (job == null) {
                System.out.println("Alex, job \u00e8 null")
            }
        }
        localCacheBillingClient.skuDetailsDao().getInappSkuDetails()
        System.out.println("Update completed!")
    }

    //Function used on the Javascript side to get the information of multiple products
    fun getProductInfo(products_id_list: Array<String>): Array<AugmentedSkuDetails> {
        System.out.println("BillingRepository: getProductInfo (array)")

        // All ids are registered first, so a single refresh covers the whole batch.
        for (product_id in products_id_list) {
            addProductId(product_id)
        }

        //Step 1: Updating the list of products
        updateProductInfo()
        System.out.println("I should come after the update")


        //Step 2: with the updated list of products, I compile a list of AugmentedSkuDetails to return to the calling function
        val output = ArrayList<AugmentedSkuDetails>()
        // Every id is now in INAPP_SKUS, so the single-id overload reads the cache without
        // refreshing again. Ids with no cached row are skipped: for [a, b] where only a is cached,
        // the result has length 1, in input order.
        for (product_id in products_id_list) {
            val skuDetails: AugmentedSkuDetails? = runBlocking {
                getProductInfo(product_id)
            }
            if (skuDetails != null) {
                output.add(skuDetails)
            }
        }

        System.out.println("And now we return the value (length: " + output.size + ")")
        return output.toTypedArray()
    }

    //Function used on the Javascript side to get the information of a single product
    fun getProductInfo(product_id: String): AugmentedSkuDetails? {
        System.out.println("BillingRepository: getProductInfo (single ID)")

        //check if the new product is in the list, otherwise we need to refresh the prices
        if (!GameSku.INAPP_SKUS.contains(product_id)) {
            runBlocking {
                addProductId(product_id)
            }
            System.out.println(
                "Right before calling the update, the list of products is " + GameSku.INAPP_SKUS
            )
            runBlocking {
                updateProductInfo()
            }
            System.out.println("I should come after the update")
        }

        val skuDetails: AugmentedSkuDetails? = runBlocking {
            // Reads through LocalBillingDb.getInstance rather than localCacheBillingClient; null
            // means no details are cached for this id.
            LocalBillingDb.getInstance(application).skuDetailsDao().getById(product_id)
        }
        if (skuDetails == null) {
            println(product_id + " is not associated with any product, and the function will return null")
        }
        return skuDetails
    }

    /**
     * The argument is used as the purchase token, so callers must pass a token rather than a SKU.
     * consumePurchase suspends this IO coroutine until Play answers, and the returned Job
     * completes after that.
     */
    fun consumeProduct(productId: String): Job {
        return CoroutineScope(Job() + Dispatchers.IO).launch {
            val consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(productId).build()
            val result = playStoreBillingClient.consumePurchase(consumeParams)
            System.out.println("Product (" + productId + ") consumption completed.")
        }
    }

    //Function used on the Javascript side to get the information about all purchases associated with a user
    fun getPurchasesInfo(): Map<String, Purchase> {
        //let's get all the purchases for the inapp products.
        var purchasesResult = HashSet<Purchase>()
        // Only in-app purchases are read, synchronously, on the caller's thread.
        var result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}")
        result?.purchasesList?.apply { purchasesResult.addAll(this) }
        var output: MutableMap<String, Purchase> = mutableMapOf<String, Purchase>()
        runBlocking {
            Log.d(LOG_TAG, "processPurchases called")
            val validPurchases = HashSet<Purchase>(purchasesResult.size)
            Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")
            for (purchase in purchasesResult) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        System.out.println(purchase.sku + " IS PURCHASED")
                    }
                    Purchase.PurchaseState.PENDING -> {
                        System.out.println(purchase.sku + " IS PENDING")
                    }
                    else -> {
                        System.out.println(purchase.sku + " IS UNSPECIFIED")
                    }
                }
                // Unlike processPurchases, this keeps PENDING purchases too, as long as their
                // signature verifies.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED ||
                    purchase.purchaseState == Purchase.PurchaseState.PENDING
                ) {
                    if (isSignatureValid(purchase)) {
                        validPurchases.add(purchase)
                        // Keyed by SKU: if two purchases share a SKU, the one iterated last wins.
                        output[purchase.sku] = purchase
                        System.out.println("ALX! Adding: " + purchase.sku + " -> " + purchase.purchaseTime)
                    }
                }
            }
        }
        for ((key, value) in output) {
            System.out.println("ALX! Final map: " + key + " -> " + value.purchaseTime)
        }

        return output
    }

    fun queryPurchasesTest(productId: String) {
        val purchaseTime = AtomicLong()
        val purchaseHistoryResponseListener = PurchaseHistoryTimeListener(productId, purchaseTime)
        // Starts an asynchronous history query whose listener receives productId and the shared
        // AtomicLong; this method returns without reading that value.
        playStoreBillingClient.queryPurchaseHistoryAsync(
            BillingClient.SkuType.INAPP, purchaseHistoryResponseListener
        )
        // Meanwhile the cached purchase list is scanned synchronously, and only pending purchases
        // of productId are printed.
        val result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        for (oldPurchase in result.purchasesList) {
            if (oldPurchase.sku == productId) {
                if (oldPurchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    println(
                        "The purchase is pending and the time is " + oldPurchase.purchaseTime + ". Alex."
                    )
                }
            }
        }
    }
}
