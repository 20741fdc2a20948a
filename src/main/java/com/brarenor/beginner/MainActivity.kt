/*
 * Sets up the screen from activity_main and adds GameFragment only on a fresh start, because after
 * recreation the fragment manager restores the old fragment and a second add would stack two.
 */
package com.brarenor.beginner

import android.os.Bundle

/**
 * The launcher: the splash image and the hidden text field, with GameFragment's WebView between
 * them.
 */
class MainActivity : BaseActivity() {

    /** The WebView's initial scale in percent: one CSS pixel to one density-independent pixel. */
    val scale: Int
        get() = (resources.displayMetrics.density * 100).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, GameFragment())
                .commit()
        }
    }
}
