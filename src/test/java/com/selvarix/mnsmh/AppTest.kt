/*
 * Checks MainActivity's launch path and app_control channel under Robolectric: the splash delay
 * and its extras, each channel method, the update download from DownloadManager completion to
 * install, consent-gated Umeng and f_2 setup, and cleanup on destroy. Started activities are
 * popped one at a time through nextStarted, so each assertion reads the next intent in launch
 * order. Toasts are read from ShadowToast.
 */
package com.selvarix.mnsmh

import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import k1.f_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val APP = "com.selvarix.mnsmh/app_control"
private const val FEED = "com.selvarix.mnsmh/feed_ad"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call removes the intent it returns; null means nothing else was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun splashOpensMainAfterItsMinimumTimeWithTheLaunchExtras() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("from", "push")).setup()
        // Nothing has started by 1,100 ms and MainActivity has started by 1,200 ms, so the splash
        // waits somewhere in between.
        idle(1_100)
        assertNull(nextStarted())
        idle(100)
        val next = nextStarted()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("push", next.getStringExtra("from"))
        assertTrue(splash.get().isFinishing)
        val main = launchApp(Bundle().apply { putString("from", "push") }).get()
        assertEquals("push", main.intent.getStringExtra("from"))
        assertEquals(app.getString(R.string.app_name), main.title)
    }

    @Test
    fun appControlAnswersEachMethod() {
        val main = launchApp().get()
        assertEquals("success 103", main.call(APP, "getAppBuildNumber").answer)
        // A blank url answers false, and the next started intent is the https one, so the blank
        // url opened nothing.
        assertEquals("success false", main.call(APP, "openExternalUrl", mapOf("url" to " ")).answer)
        assertEquals("success true", main.call(APP, "openExternalUrl", mapOf("url" to "https://example.com")).answer)
        assertEquals("https://example.com", nextStarted().dataString)
        assertEquals("success true", main.call(APP, "openAppSettings").answer)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        assertEquals("success true", main.call(APP, "moveTaskToBackground").answer)
        // A method the channel does not know answers not implemented.
        assertEquals("not implemented", main.call(APP, "reboot").answer)
    }

    @Test
    fun downloadEndsInInstallSettingsOrFailureToast() {
        val controller = launchApp()
        val main = controller.get()
        assertEquals("success false", main.call(APP, "downloadUpdatePackage").answer)
        // A missing url and an ftp url both answer false, while an https url starts the download.
        assertEquals("success false", main.call(APP, "downloadUpdatePackage", mapOf("url" to "ftp://host/a.apk")).answer)
        val url = mapOf("url" to "https://host/a.apk")

        assertEquals("success true", main.call(APP, "downloadUpdatePackage", url).answer)
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())
        // A failed status on the completion broadcast gives the failure toast.
        finishDownload(ok = false)
        idle()
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        main.call(APP, "downloadUpdatePackage", url)
        finishDownload(ok = true)
        idle()
        // Without install permission, a finished download opens the unknown-sources settings, and
        // resuming while still without permission starts nothing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        controller.pause().resume()
        assertNull(nextStarted())

        // Once permission is granted, the next resume opens the waiting package for install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
        // With permission already held, completion goes straight to the install intent, which is
        // served through the update file provider.
        main.call(APP, "downloadUpdatePackage", url)
        finishDownload(ok = true)
        idle()
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.selvarix.mnsmh.update.fileprovider", install.data!!.authority)
    }

    // The only test that starts Umeng: its state lasts for the whole run.
    @Test
    fun umengAndAdPartsStartOnlyWithConsent() {
        val main = launchApp().get()
        (app as MainApplication).onCreate()
        // Before consent, running onCreate again leaves Umeng uninitialised, and the channel
        // refuses with privacy_not_agreed.
        assertFalse(UMConfigure.isInit)
        assertEquals(
            "error privacy_not_agreed: Privacy consent is required before initializing Umeng.",
            main.call(APP, "prepareUmengAnalyticsInitialization").answer,
        )
        // Without consent the engine has no f_2 plugin and no feed factory, so createView gives
        // null.
        assertFalse(main.flutterEngine.plugins.has(f_2::class.java))
        assertNull(main.flutterEngine.platformViewsController.createView(FEED, 0, null))

        setConsent(true)
        // After consent, a second onCreate initialises Umeng.
        app.onCreate()
        assertTrue(UMConfigure.isInit)
        assertEquals("success null", main.call(APP, "prepareUmengAnalyticsInitialization").answer)
        // A repeated prepare call succeeds the same way.
        assertEquals("success null", main.call(APP, "prepareUmengAnalyticsInitialization").answer)
        assertTrue(main.flutterEngine.plugins.has(f_2::class.java))
        assertNotNull(main.flutterEngine.platformViewsController.createView(FEED, 1, null))
        // A fresh launch with consent also registers f_2.
        assertTrue(launchApp().get().flutterEngine.plugins.has(f_2::class.java))
    }

    @Test
    fun destroyRemovesHandlerCancelsInterstitialAndUnregistersReceiver() {
        setConsent(true)
        val controller = launchApp()
        val main = controller.get()
        main.call(APP, "downloadUpdatePackage", mapOf("url" to "https://host/a.apk"))
        val load = main.call(AD, "load", mapOf("requestId" to "r", "seriesId" to "destroy", "codeId" to "c"))
        // Destroying the activity answers the pending load with cancelled, after which the ad
        // channel answers not implemented and no receiver takes download completions.
        controller.destroy()
        assertEquals("success cancelled", load.answer)
        assertEquals("not implemented", main.call(AD, "isSeriesClaimed").answer)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)))
    }
}
