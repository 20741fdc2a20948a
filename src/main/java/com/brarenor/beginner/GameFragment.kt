/*
 * Hosts a page in a WebView that stays invisible until loading finishes, then reveals it along
 * with an activity text field and hides an activity image. onViewCreated configures the WebView
 * and hands the shared JSCommunication instance the activity, a BillingViewModel, the WebView and
 * the text field. It then exposes that instance to page scripts as "Android", a binding removed
 * again in onDestroy. Links on BASE_URL's host load in place, while all other links open through
 * an ACTION_VIEW intent. A nested listener class repeats the reveal steps for AdvancedWebView
 * callbacks.
 */
package com.brarenor.beginner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brarenor.beginner.viewmodels.BillingViewModel
import im.delight.android.webview.AdvancedWebView

class GameFragment : Fragment() {
    private val LOG_TAG = "GameFragment"
    /**
     * Built with the fragment, but its callbacks read myWebView and jsCommunication, so they
     * depend on onViewCreated having set both.
     */
    private var webViewListener = WebViewListenerImpl()

    private lateinit var myWebView: WebView
    private lateinit var jsCommunication: JSCommunication
    private lateinit var billingViewModel: BillingViewModel

    companion object {
        /**
         * Its host decides which links stay inside the WebView; the full address is the first page
         * loaded.
         */
        private var BASE_URL = "https://learning.example/secure/students/beginner/html5/bin/BeginnersApplication.php?store=Android"
    }




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_game, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        myWebView = requireView().findViewById(R.id.webview)
        // Kept hidden until onPageFinished, so a half-rendered page is not shown.
        myWebView.visibility = View.INVISIBLE



        var settings = myWebView.settings
        settings.allowFileAccess = true
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(true)

        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {



                // The page title becomes the window title; nothing happens when the fragment has
                // no activity.
                activity?.window?.setTitle(title)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        else {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        jsCommunication = JSCommunication.instance

        // Scoped to this fragment, so the same model instance is returned across configuration
        // changes.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)

        // activity!! throws if the fragment is detached; the text field comes from the activity
        // layout, not from the fragment's view.
        jsCommunication.setParameters(activity as Activity, billingViewModel, myWebView, activity!!.findViewById<TextView>(R.id.editText))


        // Consume all touches on the text field
        jsCommunication.textField.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return true
            }
        })

        // Page scripts call the exposed methods of jsCommunication through window.Android.
        myWebView.addJavascriptInterface(jsCommunication, "Android")

        myWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // For example, a link to another path on BASE_URL's host reloads in this view,
                // while a link to any other host leaves the app through an intent; returning true
                // suppresses the WebView's default load in both cases.
                if (request.url.host == Uri.parse(BASE_URL).host) view.loadUrl(request.url.toString())
                else startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }

            // Called when all page resources loaded
            override fun onPageFinished(view: WebView, url: String?) {
                // Reveals the page, shows the text field and removes the image that covered the
                // view during loading.
                myWebView.visibility = View.VISIBLE
                jsCommunication.textField.visibility = View.VISIBLE
                activity?.findViewById<ImageView>(R.id.imageView2)?.visibility = View.GONE

            }
        }

        myWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // Only on first creation: when saved state exists, the initial load and the scale and
        // viewport settings are not applied here.
        if (savedInstanceState == null) {
            myWebView.loadUrl(BASE_URL)
            myWebView.setPadding(0, 0, 0, 0)
            // The cast throws unless the host activity is MainActivity.
            myWebView.setInitialScale((activity as MainActivity).scale)
            myWebView.getSettings().setUseWideViewPort(true)
            myWebView.getSettings().setLoadWithOverviewMode(true)
        }
    }

    override fun onDestroy() {
        // Removes the JavaScript bridge before the fragment is torn down.
        myWebView.removeJavascriptInterface("Android")
        super.onDestroy()
    }

    /**
     * Repeats the reveal done by the WebViewClient, and also makes editText visible and, on
     * Android O and later, focusable.
     */
    inner class WebViewListenerImpl : AdvancedWebView.Listener {
        override fun onPageFinished(url: String?) {

            myWebView.visibility = View.VISIBLE
            jsCommunication.textField.visibility = View.VISIBLE
            activity?.findViewById<EditText>(R.id.editText)?.visibility = View.VISIBLE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                jsCommunication.textField.setFocusable(View.FOCUSABLE)
            }


            activity?.findViewById<ImageView>(R.id.imageView2)?.visibility = View.GONE

        }

        fun test() {
            println("TimeOut")
            Toast.makeText(getContext(), "Hello toast!", Toast.LENGTH_SHORT).show()

        }

        /**
         * @see WebViewClient.onPageStarted
         */
        override fun onPageStarted(url: String?, favicon: Bitmap?) {
        }



        /**
         * @see WebViewClient.onReceivedError
         */
        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        }

        /**
         * Download requests are not handled.
         */
        override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
        }

        /**
         * External page requests are left with no handling.
         */
        override fun onExternalPageRequest(url: String?) {
        }
    }
}
