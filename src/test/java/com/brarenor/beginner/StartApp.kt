/*
 * Launches MainActivity under Robolectric and prints a view of the first screen: whether it is
 * full screen, which views show, the WebView's JavaScript setting, scale and URL, and the bridge's
 * class.
 */
package com.brarenor.beginner

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the Android host would (README: the start command) and prints the first
 * screen. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // INVISIBLE and GONE both print as hidden.
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "visible" else "hidden"
        // Only these two flags are checked, not immersive sticky.
        val fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        println("MainActivity started, full screen: ${activity.window.decorView.systemUiVisibility and fullScreen == fullScreen}")
        println("splash imageView2: ${shown(activity.findViewById(R.id.imageView2))}")
        println("text field editText: ${shown(activity.findViewById(R.id.editText))}")
        // scale is the density times 100, so a density of 1.5 prints 150%.
        println("WebView: ${shown(webView)}, JavaScript ${if (webView.settings.javaScriptEnabled) "on" else "off"}, initial scale ${activity.scale}%, loading ${shadowOf(webView).lastLoadedUrl}")
        // This prints the class name, or null when no "Android" interface is registered.
        println("bridge 'Android': ${shadowOf(webView).getJavascriptInterface("Android")?.javaClass?.simpleName}")
    }
}
