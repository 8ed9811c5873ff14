/*
 * The start: runs the app under Robolectric from its launcher intent, then plays the Dart side from
 * the calls file given by -Dcalls (see README), printing replies, Dart-bound calls, started
 * activities and toasts as they come. Its helpers are shared with the tests.
 */
package com.selvarix.mnsmh

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the launcher activity as Android does and then the activity that it starts. */
fun launchApp(extras: Bundle? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val splashName = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
    val splash = Class.forName(splashName).asSubclass(android.app.Activity::class.java)
    Robolectric.buildActivity(splash, launcher.apply { extras?.let(::putExtras) }).setup()
    idle(1_200)
    val next = shadowOf(app).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also {
        it.windowFocusChanged(true)
    }
}

fun setConsent(agreed: Boolean) {
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.privacy_consent_agreed", agreed).commit()
}

/** The Dart side's reply to one call; answer reads "success X", "error code: message" or "not implemented". */
class Reply(private val tell: (String) -> Unit = {}) : MethodChannel.Result {
    var answer: String? = null

    private fun answer(text: String) {
        answer = text
        tell(text)
    }

    override fun success(result: Any?) = answer("success $result")

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode: $errorMessage")

    override fun notImplemented() = answer("not implemented")
}

/** The Dart side's call on a channel; its reply may come later, as the main looper runs. */
fun MainActivity.call(channel: String, method: String, args: Any? = null, tell: (String) -> Unit = {}) =
    Reply(tell).also { flutterEngine.dartExecutor.dispatch(channel, method, args, it) }

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun plain(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
    JSONObject.NULL -> null
    else -> json
}

/** Taps the view showing this word in the topmost window. */
fun tap(word: String): Boolean {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == word -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    val target = WindowManagerGlobal.getInstance().windowViews.lastOrNull()?.let(::find) ?: return false
    target.performClick()
    return true
}

/**
 * Plays DownloadManager finishing the last download, then sends the completion broadcast as the
 * download provider does: from another app, so only receivers exported to others get it.
 */
fun finishDownload(ok: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
    val id = manager.requestCount - 1L
    val request = shadowOf(manager.getRequest(id))
    if (ok) File(request.destination.path!!).writeText("package")
    request.setStatus(if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED)
    val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
    shadowOf(app).registeredReceivers
        .filter { it.intentFilter.hasAction(done.action) && it.flags and Context.RECEIVER_NOT_EXPORTED == 0 }
        .forEach { it.broadcastReceiver.onReceive(it.context, done) }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val controller = launchApp()
        val main = controller.get()
        println("running ${main.javaClass.simpleName} \"${main.title}\" extras ${main.intent.extras?.keySet()}")
        val engine = main.flutterEngine
        engine.dartExecutor.setDartReceiver { channel, call -> println("dart <- $channel ${call.method} ${call.arguments}") }
        var toasts = ShadowToast.shownToastCount()
        var viewId = 0
        fun report() {
            idle()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                println("started ${it.action} ${it.data} ${it.type}")
            }
            if (ShadowToast.shownToastCount() > toasts) println("toast ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
        for (line in File(System.getProperty("calls")).readLines().map(String::trim).filter(String::isNotEmpty)) {
            println("> $line")
            val (word, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (word) {
                "consent" -> setConsent(rest == "true")
                "wait" -> idle(rest.toLong())
                "tap" -> if (!tap(rest)) println("nothing shows $rest")
                "downloaded" -> finishDownload(rest == "ok")
                "installAllowed" -> {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    controller.pause().resume()
                }
                "view" -> {
                    val (type, args) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
                    val id = viewId++
                    val view = engine.platformViewsController.createView(type, id, plain(JSONObject(args)))
                    println(if (view == null) "no factory for $type" else "view $type/$id")
                }
                else -> {
                    val (method, args) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
                    main.call(word, method, plain(JSONObject(args))) { println("$word $method -> $it") }
                }
            }
            report()
        }
    }
}
