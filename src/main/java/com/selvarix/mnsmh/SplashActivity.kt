/*
 * Shows a full-screen splash image for at least 1.2 seconds, then opens MainActivity with the same
 * extras and closes itself without a transition. Timing starts in onCreate, but the remaining
 * delay is only scheduled at the first pre-draw, so time spent before the first frame counts
 * toward the minimum.
 */
package com.selvarix.mnsmh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.widget.ImageView

class SplashActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var startTimeMillis: Long = 0L

    private val navigateRunnable = Runnable { navigateToMain() }

    companion object {
        private const val MIN_DISPLAY_DURATION_MS = 1_200L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startTimeMillis = SystemClock.elapsedRealtime()

        val imageView =
            ImageView(this).apply {
                setImageResource(R.drawable.splash)
                scaleType = ImageView.ScaleType.FIT_XY
            }
        setContentView(imageView)

        // Once the first frame is about to draw, wait out the rest of the minimum display time.
        imageView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed at once, so only the first frame schedules navigation.
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    val elapsed =
                        SystemClock.elapsedRealtime() - startTimeMillis
                    // Example: a first frame at 300 ms leaves 900 ms. At 1500 ms the remainder is
                    // clamped to 0 and navigation is posted immediately.
                    val remaining =
                        (MIN_DISPLAY_DURATION_MS - elapsed).coerceAtLeast(0L)
                    handler.postDelayed(navigateRunnable, remaining)
                    return true
                }
            },
        )
    }

    override fun onDestroy() {
        // Drops a pending navigation, so a destroyed splash never starts MainActivity.
        handler.removeCallbacks(navigateRunnable)
        super.onDestroy()
    }

    private fun navigateToMain() {
        // Skips navigation if the splash is already finishing.
        if (isFinishing) {
            return
        }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            intent?.extras?.let { putExtras(it) }
        }

        startActivity(launchIntent)
        overridePendingTransition(0, 0)
        finish()
    }
}
