/*
 * Keeps the activity in sticky immersive full-screen mode by reapplying the system UI flags at
 * several points: on create, on resume, 300 ms after the window regains focus, and from a
 * main-thread loop that repeats every second. The focus path goes through a message handler, so a
 * pending hide can be cancelled by removing message code 0. The repeating loop stops on its own
 * once the activity reports itself destroyed. Subclasses get this behaviour just by extending the
 * class.
 */
package com.brarenor.beginner

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

/** Hides the navigation bar and status bar and keeps them hidden.
 *
 */

open class BaseActivity : AppCompatActivity() {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When the window loses focus (e.g. the action overflow is shown),
        // cancel any pending hide action. When the window gains focus,
        // hide the system UI.
        if (hasFocus) {
            // Because delayedHide first clears any earlier message, several focus gains in a row
            // lead to a single hide.
            delayedHide(300)
        } else {
            mHideHandler.removeMessages(0)
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()

        val mainHandler = Handler(Looper.getMainLooper())

        // Re-hide the system UI every second until the activity is destroyed
        mainHandler.post(object : Runnable {
            override fun run() {
                // Returning without reposting ends the chain, so no callback stays queued after
                // destruction.
                if (isDestroyed) return
                hideSystemUI()
                // The same runnable reposts itself, so at most one pending callback of this loop
                // exists at a time.
                mainHandler.postDelayed(this, 1000)
            }
        })
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    internal fun hideSystemUI() {
        // This assigns the flags rather than adding to the old ones; IMMERSIVE_STICKY lets a swipe
        // show the bars briefly before they hide again by themselves.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private fun showSystemUI() {
        // Only the layout flags remain, so content stays laid out full-screen while the bars are
        // visible over it.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Schedules a call to hideSystemUI() in [delayMillis] milliseconds, cancelling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Long) {
        mHideHandler.removeMessages(0)
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis)
    }

    /**
     * Any message delivered here hides the UI, whatever its code; without an explicit looper it
     * binds to the thread that builds the activity.
     */
    private val mHideHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            hideSystemUI()
        }
    }

}
