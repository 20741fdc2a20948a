/*
 * Bridges a WebView page to the app's billing view model and to a native edit field, using one
 * shared instance. The page calls the @JavascriptInterface methods to register product ids, read
 * product and purchase state, start purchases, consume products and show or hide the keyboard.
 * Product state goes back as a string of the form {"r":[...]} built from ProductInfo.toString.
 * Text typed in the edit field is pushed to the page through callbackFromAndroid("SetTextEvent",
 * ...). setParameters must run before any other member, because the lateinit fields it fills are
 * read everywhere else and throw if still unset.
 */
package com.brarenor.beginner

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.brarenor.beginner.billingrepo.localdb.AugmentedSkuDetails
import com.brarenor.beginner.viewmodels.BillingViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.net.URL

class JSCommunication private constructor()  {
    lateinit var webView   : WebView
    private val LOG_TAG : String = JSCommunication::class.java.simpleName
    lateinit var  billingViewModel   : BillingViewModel
    lateinit var  activity         : Activity
    lateinit var textField  : TextView
    var packageName                  = "com.brarenor.beginner"
    var product_store_id             : String? = null

    private object HOLDER {
        val INSTANCE = JSCommunication()
    }

    companion object {
        /**
         * instance is the only way to reach the object from outside. The default lazy is
         * synchronized, so every caller gets the same HOLDER.INSTANCE.
         */
        val instance: JSCommunication by lazy { HOLDER.INSTANCE }
    }

    /**
     * Writes into HOLDER.INSTANCE but then reads webView from this, so it must be called through
     * instance for the two to be the same object.
     */
    fun setParameters(
        argActivity: Activity,
        argModel: BillingViewModel,
        argWebView: WebView,
        argTextField: TextView) {
        HOLDER.INSTANCE.billingViewModel = argModel
        HOLDER.INSTANCE.activity         = argActivity
        HOLDER.INSTANCE.webView          = argWebView
        HOLDER.INSTANCE.textField        = argTextField

        // The edit field is looked up from the WebView's root view, so R.id.editText must be in
        // that same hierarchy, otherwise the cast fails.
        val editText = webView.rootView.findViewById(R.id.editText) as TextView

        // turn off suggestions on the hidden edit field
        editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_FILTER
        // Each call adds another watcher, so calling this twice sends every text change to the
        // page twice.
        editText.addTextChangedListener(TextWatcherImpl(editText))

    }

    inner class onFocusChangeListenerImpl() : View.OnFocusChangeListener {

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
        }
    }

    /**
     * Inner class so the watcher can reach the outer webView.
     */
    inner class TextWatcherImpl(myTextView: TextView) : TextWatcher {
        var textView : TextView = myTextView
        override fun afterTextChanged(s: Editable?) {
            println("TEXTFIELD 4")
            if ( textView.text != null ) {
                // quote the text so it stays a single JS string literal
                val quotedText = JSONObject.quote(textView.text.toString()).replace("%", "\\u0025")
                webView.loadUrl("javascript:callbackFromAndroid(\"SetTextEvent\", " + quotedText + " );")
            }
            else {
                webView.loadUrl("javascript:callbackFromAndroid(\"SetTextEvent\", \"\" );")
            }
        }

        override fun beforeTextChanged(
            s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    /**
     * Builds an Android Publisher API URL from packageName, the purchase's sku and its token, then
     * reads the response body as UTF-8. It returns the purchaseState field as a string. The read
     * blocks the calling thread, and a missing field makes getString throw JSONException.
     */
    fun checkProductState(purchase: Purchase): String {
        val url     = "https://www.googleapis.com/androidpublisher/v3/applications/${packageName}/purchases/products/${purchase.sku}/tokens/${purchase.purchaseToken}"
        println("CHECK PRODUCT    " + url)
        val responseText = URL(url).readText(charset = Charsets.UTF_8)
        val jsonObject = JSONObject(responseText)
        println(jsonObject.getString("purchaseState"))
        return jsonObject.getString("purchaseState")
    }

    @JavascriptInterface fun pingFromApp() {
        println("HTML >> Android App >> hello")
    }

    @JavascriptInterface fun pingStore() {
    }

    /**
     * Registers every id first and then refreshes product info once, so an empty array still
     * triggers one refresh.
     */
    @JavascriptInterface fun addProductId (id_list: Array<String>) {
        for (id in id_list) {
            println("Added ID: ${id}")
            billingViewModel.addProductId(id)
        }
        billingViewModel.updateProductInfo()
    }


    /**
     * Only logs the ids; nothing is returned to the page.
     */
    @JavascriptInterface fun getProductIds() {
        val productIds = billingViewModel.getProductIds()
        for (i in 0 until productIds.size) {
            println("Found product: ${productIds.get(i)}")
        }
    }

    /**
     * Blocks the calling thread with runBlocking until both view-model queries finish, then merges
     * details with purchases by sku. For example, an owned sku "gold" bought at time T gives
     * {"r":[{"storeId":"gold","title":...,"price":...,"start_date":T,"inCollection":"PURCHASED"}]}.
     */
    @JavascriptInterface fun getProductInfo(id_list: Array<String>): String {

        println("GameFragment: getProductInfo")
        println("Now I trace all the IDs")
        for (id in id_list) { println( "id: " + id) }
        println("...done!")

        val skuDetailsArray: Array<AugmentedSkuDetails> = runBlocking {
            billingViewModel.getProductInfo(id_list)
        }

        val purchaseInfo : Map<String, Purchase> = runBlocking {
            billingViewModel.getPurchasesInfo()
        }

        var productInfoList = ArrayList<ProductInfo>()
        for (skuDetails in skuDetailsArray) {
            var productInfo = ProductInfo(skuDetails.sku)
            productInfo.title = skuDetails.title
            productInfo.price = skuDetails.price
            // No purchase entry for the sku means neither inCollection nor start_date is set, so
            // the page sees only storeId, title and price.
            val purchase_info = purchaseInfo.get(skuDetails.sku)
            if ( purchase_info != null ) {
                // Any state other than PURCHASED or PENDING leaves inCollection null, so the key is
                // omitted but start_date is still sent.
                if (purchase_info.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    productInfo.inCollection = "PURCHASED"
                } else if (purchase_info.purchaseState == Purchase.PurchaseState.PENDING) {
                    productInfo.inCollection = "PENDING"
                    println(skuDetails.sku + " IS PENDING!")
                    // A pending purchase also asks the view model to query this sku again.
                    this.billingViewModel.queryPurchasesTest(skuDetails.sku)
                }
                productInfo.start_date = purchase_info.getPurchaseTime()
            }
            productInfoList.add(productInfo)

            println("FNK! " + productInfoList.toString())
        }
        // ArrayList.toString joins the elements with ", " inside brackets, which forms the JSON
        // array under the key "r".
        return "{\"r\":"  + productInfoList.toString() + "}"
    }

    /**
     * The result of the call is discarded, so the page receives nothing.
     */
    @JavascriptInterface fun getPurchaesInfo() {
        billingViewModel.getPurchasesInfo()
    }

    /**
     * When no details are found for the id, no purchase flow starts and the page gets no signal.
     */
    @JavascriptInterface fun PurchaseProduct(product_id : String)  {
        var productInfo  = this.billingViewModel.getProductInfo(product_id)
        if (productInfo == null) {
            println("FNK! product details are null")
        }
        else {
            println("FNK! products details are not null")
        }

        productInfo?.let {
            this.billingViewModel.makePurchase(this.activity, it)
            Log.d(LOG_TAG, "starting purchase flow for SkuDetail:\n ${it}")
        }
    }

    @JavascriptInterface fun consumeProduct(productId: String) {
        println("3: " + productId)
        billingViewModel.consumeProduct(productId)
    }

    @JavascriptInterface fun updateProductInfo() {
        billingViewModel.updateProductInfo()
    }

    /**
     * Any message other than "DESELECT" is put into the edit field, with the cursor at the end and
     * focus requested on the UI thread. The keyboard is shown 200 ms later, so the posted focus
     * request has run before it is asked for. "DESELECT" hides the keyboard after the same delay.
     */
    @JavascriptInterface fun setTextFieldFocus(message: String) {
        println("TEXTFIELD 3")
        println("Show Keyboard: " + message)
        val editText = webView.rootView.findViewById(R.id.editText) as EditText

        if ( message != "DESELECT" ) {
            activity.runOnUiThread {
                editText.setText(message)
                editText.setSelection(editText.length())
                editText.requestFocus()
            }

            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                val imm = activity.applicationContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)

            }, 200)

            // These logs run on the calling thread right after posting, so they may report the
            // focus from before the posted request runs.
            println("editText has focus: " + (activity.currentFocus == editText))
            println("" + activity.currentFocus)

        }
        else {
            editText.postDelayed(Runnable {
                val imm = activity.applicationContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0);
            }, 200)
        }

    }

}
