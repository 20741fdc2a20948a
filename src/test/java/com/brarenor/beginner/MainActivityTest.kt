/*
 * Robolectric tests of the screen around the course page. They cover full-screen mode being kept
 * on, the splash until the page loads, the window title, which links stay in the WebView, and the
 * hidden text field that mirrors text to and from the page. They also cover the bridge's log line
 * and the billing connection closing with the activity.
 */
package com.brarenor.beginner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.widget.EditText
import com.brarenor.beginner.billingrepo.BillingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {
    private val activity get() = controller.get()
    private val editText get() = activity.findViewById<EditText>(R.id.editText)
    private val splash get() = activity.findViewById<View>(R.id.imageView2)
    /**
     * These are the flags the activity keeps set; the checks mask systemUiVisibility with them so
     * that other flags do not matter.
     */
    private val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    private fun keyboardShown() =
        shadowOf(activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    @Test
    fun startShowsSplashAndLoadsCoursePageFullScreen() {
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
        // After the flags are cleared by hand, the activity sets them again within one second of
        // main-looper time.
        activity.window.decorView.systemUiVisibility = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)

        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.INVISIBLE, editText.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)
        // The course page starts loading at once, with a store query naming Android.
        assertEquals("https://learning.example/secure/students/beginner/html5/bin/BeginnersApplication.php?store=Android", lastSent)
        assertTrue(webView.settings.javaScriptEnabled)
        // The registered interface is the JSCommunication.instance singleton itself.
        assertSame(JSCommunication.instance, bridge)
    }

    @Test
    fun pageLoadedShowsPageAndTitleAndKeepsLinksInWebView() {
        // Finishing the load swaps the splash for the page and the text field.
        shadowOf(webView).webViewClient.onPageFinished(webView, lastSent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, editText.visibility)
        assertEquals(View.GONE, splash.visibility)

        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Lesson 1")
        assertEquals("Lesson 1", shadowOf(activity.window).title)

        // Only getUrl differs between links; the rest describes a tapped main-frame GET.
        class Link(val to: String) : WebResourceRequest {
            override fun getUrl() = Uri.parse(to)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client returns true for both links: a link on the course site is loaded into the
        // WebView by the app itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Link("https://learning.example/lesson2")))
        assertEquals("https://learning.example/lesson2", lastSent)
        // another site opens outside the app, away from the bridge
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Link("https://other.example/")))
        assertEquals("https://learning.example/lesson2", lastSent)
        // The other site goes to an ACTION_VIEW intent carrying its URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/", opened.action to opened.dataString)
    }

    @Test
    fun textFieldFollowsPageAndSendsEveryEdit() {
        shadowOf(webView).webViewClient.onPageFinished(webView, lastSent) // the page calls once loaded
        // A double quote, a percent sign and a line break exercise the escaping.
        val text = "say \"100%\"\nnow"
        onBridge { setTextFieldFocus(text) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(text, editText.text.toString())
        // The text is set with the cursor at its end and the field focused.
        assertEquals(text.length, editText.selectionStart)
        assertTrue(editText.hasFocus())
        // the quoted text stays one JS string: quotes and the line break escaped, % as \u0025
        assertEquals("javascript:callbackFromAndroid(\"SetTextEvent\", \"say \\\"100\\u0025\\\"\\nnow\" );", lastSent)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the keyboard request
        assertTrue(keyboardShown())

        // Every edit, even one typed character, sends the whole text again.
        editText.append("!")
        assertEquals("javascript:callbackFromAndroid(\"SetTextEvent\", \"say \\\"100\\u0025\\\"\\nnow!\" );", lastSent)

        // DESELECT hides the keyboard but keeps the field's text.
        onBridge { setTextFieldFocus("DESELECT") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(keyboardShown())
        assertEquals(text + "!", editText.text.toString())

        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // The touch listener consumes a press by returning true.
        assertTrue(shadowOf(editText).onTouchListener.onTouch(editText, touch))
    }

    @Test
    fun pingFromPageIsLogged() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped for a buffer and restored in finally, so a failing call does not
        // leave it redirected.
        System.setOut(PrintStream(out, true))
        try {
            onBridge { pingFromApp() }
        } finally {
            System.setOut(console)
        }
        assertEquals("HTML >> Android App >> hello", out.toString().trim())
    }

    @Test
    fun closingEndsBillingConnection() {
        // The client is ready once setup returns, and destroying the activity ends its connection.
        val client = BillingRepository.getInstance(activity.application).playStoreBillingClient
        assertTrue(client.isReady)
        controller.pause().stop().destroy()
        assertFalse(client.isReady)

        // the page may finish after the screen is gone; nothing keeps running for it
        shadowOf(webView).webViewClient.onPageFinished(webView, lastSent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A nextScheduledTaskTime of zero means the main queue is empty.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
