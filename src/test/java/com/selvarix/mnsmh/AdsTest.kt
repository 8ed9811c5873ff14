/*
 * Drives MainActivity's interstitial-ad channel and feed-ad platform view under Robolectric,
 * playing the Dart side with call and checking each Reply. Tests grant consent before launch, then
 * advance the main looper with idle so that ad callbacks and timers fire. A series that has shown
 * an ad counts as claimed. Two shadows swap in a loader that never answers and an ad that never
 * shows, which reaches the timeout and show-failure paths.
 */
package com.selvarix.mnsmh

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

const val AD = "com.selvarix.mnsmh/interstitial_ad"

// An ad service that never answers a load, and an ad that never shows.
@Implements(TTAdNative::class)
class SilentAdNative {
    /**
     * Returns without touching the listener, so a load can only end by a timer.
     */
    @Implementation
    fun loadFullScreenVideoAd(slot: AdSlot, listener: TTAdNative.FullScreenVideoAdListener) = Unit
}

@Implements(TTFullScreenVideoAd::class)
class SilentVideoAd {
    /**
     * Opens no window, so the ad's interaction listener never hears onAdShow or onAdClose.
     */
    @Implementation
    fun showFullScreenVideoAd(activity: Activity) = Unit
}

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private fun args(series: String, id: String = "r", code: String = "c") =
        mapOf("requestId" to id, "seriesId" to series, "codeId" to code, "useMediation" to true)

    private fun launch(): MainActivity {
        // Consent comes first: without it a load answers unavailable, as the end of the refusal
        // test shows.
        setConsent(true)
        return launchApp().get()
    }

    @Test
    fun interstitialLoadsShowsClosesAndClaimsItsSeries() {
        val main = launch()
        assertEquals("success false", main.call(AD, "isSeriesClaimed", args("one")).answer)
        val load = main.call(AD, "load", args("one"))
        idle()
        assertEquals("success ready", load.answer)
        val show = main.call(AD, "show", args("one"))
        idle()
        assertEquals(null, show.answer)
        tap("关闭")
        idle()
        assertEquals("success closed", show.answer)
        // Spaces around the series id are trimmed, so " one " finds the claim made for "one".
        assertEquals("success true", main.call(AD, "isSeriesClaimed", args(" one ")).answer)
        // A claimed series refuses a new load even under a new request id.
        assertEquals("success already_shown", main.call(AD, "load", args("one", "r2")).answer)
    }

    @Test
    fun interstitialRefusesWhenBusyUnavailableOrCancelled() {
        val main = launch()
        assertEquals("success unavailable", main.call(AD, "load", args("two", code = " ")).answer)
        assertEquals("success unavailable", main.call(AD, "show", args("two")).answer)
        val load = main.call(AD, "load", args("two"))
        // The first load is still pending because the looper has not run, so a load for another
        // series is busy and a show finds no ad.
        assertEquals("success busy", main.call(AD, "load", args("three", "r3")).answer)
        assertEquals("success unavailable", main.call(AD, "show", args("two")).answer)
        // A cancel naming another request id leaves the load alone, yet still answers null.
        assertEquals("success null", main.call(AD, "cancel", args("two", "other")).answer)
        assertEquals("success null", main.call(AD, "cancel", args("two")).answer)
        assertEquals("success cancelled", load.answer)
        setConsent(false)
        assertEquals("success unavailable", main.call(AD, "load", args("two")).answer)
    }

    @Test
    fun interstitialReadyExpiresWithoutShow() {
        val main = launch()
        main.call(AD, "load", args("four"))
        // Twenty seconds with no show let the loaded ad lapse, and the series stays unclaimed.
        idle(20_000)
        assertEquals("success unavailable", main.call(AD, "show", args("four")).answer)
        assertEquals("success false", main.call(AD, "isSeriesClaimed", args("four")).answer)
    }

    @Test
    @Config(shadows = [SilentAdNative::class])
    fun interstitialLoadTimesOut() {
        val load = launch().call(AD, "load", args("five"))
        // Nothing comes at 11,999 ms and the timeout comes at 12,000 ms, which pins the load
        // timeout at twelve seconds.
        idle(11_999)
        assertEquals(null, load.answer)
        idle(1)
        assertEquals("success timeout", load.answer)
    }

    @Test
    @Config(shadows = [SilentVideoAd::class])
    fun interstitialShowFailsAndUnclaimsItsSeries() {
        val main = launch()
        main.call(AD, "load", args("six"))
        idle()
        val show = main.call(AD, "show", args("six"))
        // The series is claimed as soon as show is called, before the ad reports anything.
        assertEquals("success true", main.call(AD, "isSeriesClaimed", args("six")).answer)
        // When five seconds pass without onAdShow, the show fails and the claim is released.
        idle(5_000)
        assertEquals("success show_failed", show.answer)
        assertEquals("success false", main.call(AD, "isSeriesClaimed", args("six")).answer)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun feedAdReportsLogicalSizeAndClosesOnce() {
        val main = launch()
        val events = mutableListOf<String>()
        main.flutterEngine.dartExecutor.setDartReceiver { channel, call -> events += "$channel ${call.method} ${call.arguments}" }
        // At xxhdpi the density is 3, so the reported 360.0 by 200.0 shows that the size comes
        // back in logical pixels, matching the creation arguments.
        main.flutterEngine.platformViewsController.createView(FEED_TYPE, 7, mapOf("codeId" to "f", "width" to 360, "height" to 200))
        assertEquals("success null", main.call("$FEED_TYPE/7", "load").answer)
        idle()
        assertEquals(listOf("$FEED_TYPE/7 sizeChanged {width=360.0, height=200.0}"), events)
        // After the close control is tapped, a further load sends nothing new, so only one closed
        // event follows the size event.
        tap("关闭")
        main.call("$FEED_TYPE/7", "load")
        idle()
        assertEquals("$FEED_TYPE/7 closed null", events.last())
        assertEquals(2, events.size)
    }

    @Test
    fun feedAdFailsOnBadCreationArguments() {
        val main = launch()
        val events = mutableListOf<String>()
        main.flutterEngine.dartExecutor.setDartReceiver { channel, call -> events += "$channel ${call.method}" }
        // Creation arguments that are not a map make the next load report failed to Dart.
        main.flutterEngine.platformViewsController.createView(FEED_TYPE, 8, "not a map")
        main.call("$FEED_TYPE/8", "load")
        idle()
        assertEquals(listOf("$FEED_TYPE/8 failed"), events)
    }

    private companion object {
        const val FEED_TYPE = "com.selvarix.mnsmh/feed_ad"
    }
}
