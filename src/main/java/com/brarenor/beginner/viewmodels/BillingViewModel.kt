package com.brarenor.beginner.viewmodels

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.android.billingclient.api.Purchase
import com.brarenor.beginner.billingrepo.BillingRepository
import com.brarenor.beginner.billingrepo.consumeProduct as consumeOwnedPurchases
import com.brarenor.beginner.billingrepo.localdb.AugmentedSkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    private val LOG_TAG = "BillingViewModel"

    private val repository: BillingRepository
    /**
     * The Job parent lets the single cancel in onCleared stop every child, and children run on the
     * main thread.
     */
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        repository = BillingRepository.getInstance(application)
        // Connections opened here are closed in onCleared, once per ViewModel instance.
        repository.startDataSourceConnections()
    }

    // Listen to the LiveData as it has up-to-date SkuDetails info.
    // List of available subscriptions.
    val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> =
        repository.subsSkuDetailsListLiveData

    // List of available inapp purchases.
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> =
        repository.inappSkuDetailsListLiveData

    /**
     * The Job is returned so callers can wait for or cancel the query.
     */
    fun queryPurchases(): Job{
        return repository.queryPurchasesAsync()
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(LOG_TAG, "onCleared")
        repository.endDataSourceConnections()
        // This scope is a private field rather than the lifecycle-managed one, so it is cancelled
        // by hand here; otherwise coroutines launched on it would outlive the ViewModel.
        viewModelScope.coroutineContext.cancel()
    }

    // User selected SKU id to buy.
    @Throws(InterruptedException::class, JSONException::class)
    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        repository.launchBillingFlow(activity, augmentedSkuDetails)
    }

    //Adds product ID to ProductIds Mutable list of strings by calling the repo
    fun addProductId(id: String) {
        repository.addProductId(id)
    }

    //Function to Get product ID from Repository
    fun getProductIds(): Array<String> {
        return repository.getProductIds()
    }

    //Asks the repository to refresh SkuDetails and Purchase info
    fun updateProductInfo() {
        repository.updateProductInfo()
    }

    //Function to get the SkuDetails info for the given product IDs from Repository
    fun getProductInfo(products_id_list: Array<String>): Array<AugmentedSkuDetails> {
        println("BillingViewModel: getProductInfo (array)")
        return repository.getProductInfo(products_id_list)
    }

    fun getProductInfo(product_id: String): AugmentedSkuDetails? {
        println("BillingViewModel: getProductInfo (single ID)")
        return repository.getProductInfo(product_id)
    }

    fun getPurchasesInfo(): Map<String, Purchase> {
        // Called from the main thread, this stalls the UI until the repository answers.
        return runBlocking { repository.getPurchasesInfo() }  //blocks the calling thread until the repository returns
    }

    fun consumeProduct(productId: String) {
        viewModelScope.launch { repository.consumeOwnedPurchases(productId) }
    }

    fun queryPurchasesTest(productId: String) {
        repository.queryPurchasesTest(productId)
    }
}
