/*
 * Hosts the Flutter UI and bridges it to native features. configureFlutterEngine registers the
 * core plugins, adds ad plugins and the feed ad view only when the saved consent flag is true, and
 * wires two method channels: one forwarded to InterstitialAdManager and one for app control calls.
 * An update runs from downloadUpdatePackage through startDownload, which enqueues a
 * DownloadManager request and a completion receiver, to installApk. installApk launches the
 * installer through a FileProvider URI, or first sends the user to the unknown-sources settings
 * and leaves installPending for onResume. onDestroy detaches the interstitial handler and
 * unregisters the receiver.
 */
package com.selvarix.mnsmh

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin

import ads.interstitial.FeedAdViewFactory
import ads.interstitial.InterstitialAdManager
import ads.interstitial.UmengInitializer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

import k1.f_2

import n2.i0_2

import o2.bb

import t1.d0_2

class MainActivity : FlutterActivity() {
    /**
     * Kept so onDestroy can clear its handler; the app-control channel is not stored.
     */
    private var interstitialChannel: MethodChannel? = null
    /**
     * Set at the end of registerAdPlugins. Consent can arrive later through
     * prepareUmengAnalyticsInitialization, and this flag keeps that second path from adding the
     * same plugins or view factory again.
     */
    private var adPluginsRegistered = false
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Id of the latest enqueued update download, -1 before any. The receiver ignores completions
     * for any other id, so after a second download only the newer one leads to an install.
     */
    private var downloadId: Long = -1L
    /**
     * Target file of the latest download. installApk reads it and returns silently while it is
     * still null.
     */
    private var apkFile: File? = null
    /**
     * Set when installApk sent the user to the unknown-sources settings. onResume clears it and
     * retries the install once the permission is granted.
     */
    private var installPending = false

    /**
     * Created on first use, by the interstitial channel or by onDestroy. It receives the consent
     * check as a function, so it reads the current flag each time.
     */
    private val interstitialHandler by lazy {
        InterstitialAdManager(this, ::hasAgreedPrivacy)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerCorePlugins(flutterEngine)
        // Consent is read once at engine setup. If it is given later,
        // prepareUmengAnalyticsInitialization registers the same plugins.
        if (hasAgreedPrivacy()) {
            registerAdPlugins(flutterEngine)
        }
        scheduleTitleRefresh()

        // Every interstitial call is forwarded unchanged to the manager.
        interstitialChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INTERSTITIAL_CHANNEL).also {
                it.setMethodCallHandler { call, result ->
                    interstitialHandler.handleMethodCall(call, result)
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_CONTROL_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getAppBuildNumber" -> result.success("103")
                    "prepareUmengAnalyticsInitialization" -> {
                        // When the stored flag is false, the call is rejected without touching
                        // plugins or the SDK, so Dart must save consent before calling.
                        if (!hasAgreedPrivacy()) {
                            result.error(
                                "privacy_not_agreed",
                                "Privacy consent is required before initializing Umeng.",
                                null,
                            )
                            return@setMethodCallHandler
                        }

                        // Adds nothing if the plugins were already registered at startup, because
                        // adPluginsRegistered guards it.
                        registerAdPlugins(flutterEngine)
                        UmengInitializer.initUmeng(this)
                        result.success(null)
                    }

                    "downloadUpdatePackage" -> {
                        // A missing or blank url is answered with false rather than an error.
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (url.isEmpty()) {
                            result.success(false)
                        } else {
                            // startDownload returns false for a non-http(s) scheme or a missing
                            // external directory. Exceptions thrown while enqueueing become an
                            // error result instead.
                            try {
                                result.success(startDownload(url))
                            } catch (error: Exception) {
                                result.error(
                                    "download_update_failed",
                                    error.message,
                                    null,
                                )
                            }
                        }
                    }

                    "openExternalUrl" -> {
                        val url = call.argument<String>("url")?.trim().orEmpty()
                        if (url.isEmpty()) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        try {
                            // Any failure, such as no activity that can handle the URI, is
                            // reported as false rather than an error.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            result.success(true)
                        } catch (_: Exception) {
                            result.success(false)
                        }
                    }

                    "openAppSettings" -> {
                        try {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(intent)
                            result.success(true)
                        } catch (_: Exception) {
                            result.success(false)
                        }
                    }

                    "moveTaskToBackground" -> {
                        // A finishing or destroyed activity reports false without trying to move
                        // the task.
                        if (isFinishing || isDestroyed) {
                            result.success(false)
                        } else {
                            try {
                                // With true, the task is moved even if this activity is not its
                                // root. The returned Boolean says whether it moved.
                                result.success(moveTaskToBack(true))
                            } catch (_: Exception) {
                                result.error(
                                    "move_task_failed",
                                    "返回桌面失败，请重试",
                                    null,
                                )
                            }
                        }
                    }

                    else -> {
                        // Unknown method names reach Dart as a MissingPluginException.
                        result.notImplemented()
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleRefresh()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
        // The && short-circuits, so canRequestPackageInstalls is only called when installPending
        // is true. installPending is only set on the API 26+ branch of installApk.
        if (installPending && packageManager.canRequestPackageInstalls()) {
            // Cleared before installApk, so the flag is only set again if installApk has to ask
            // for the permission again.
            installPending = false
            installApk()
        }
    }

    override fun onDestroy() {
        // Detached first, so no new Dart call reaches the manager once it is cancelled.
        interstitialChannel?.setMethodCallHandler(null)
        interstitialChannel = null
        // Reading the lazy property here creates the manager even if no interstitial call ever
        // arrived.
        interstitialHandler.cancel()
        downloadReceiver?.let {
            // Unregistering can throw; the error is swallowed so destruction continues.
            try {
                unregisterReceiver(it)
            } catch (_: Throwable) {
            }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    /**
     * Registered regardless of consent. Each plugin goes through registerPlugin, so one failing
     * plugin does not stop the rest.
     */
    private fun registerCorePlugins(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, i0_2())
        registerPlugin(flutterEngine, d0_2())
        registerPlugin(flutterEngine, bb())
    }

    // Plugins and the feed ad view that are only set up once privacy consent is given.
    private fun registerAdPlugins(flutterEngine: FlutterEngine) {
        if (adPluginsRegistered) {
            return
        }

        // registerPlugin swallows failures, so the flag below is set even if one of these plugins
        // did not attach.
        registerPlugin(flutterEngine, f_2())
        registerPlugin(flutterEngine, r1.a_2())
        registerPlugin(flutterEngine, s1.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())

        // The factory gets the consent check as a function rather than a value, so it can read the
        // flag at the time each view is created.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            FEED_AD_VIEW_TYPE,
            FeedAdViewFactory(
                activity = this,
                messenger = flutterEngine.dartExecutor.binaryMessenger,
                hasPrivacyConsent = ::hasAgreedPrivacy,
            ),
        )

        adPluginsRegistered = true
    }

    private fun registerPlugin(
        flutterEngine: FlutterEngine,
        plugin: FlutterPlugin,
    ) {
        // Exceptions from adding a plugin are dropped, leaving the engine with the plugins that
        // did register.
        try {
            flutterEngine.plugins.add(plugin)
        } catch (_: Exception) {
        }
    }

    private fun startDownload(url: String): Boolean {
        // The scheme is lower-cased, so "HTTPS" passes. A URL without a scheme gives null and
        // returns false.
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            return false
        }

        // This is the app-specific external downloads directory. When it is unavailable,
        // getExternalFilesDir gives null and the method returns false.
        val directory =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // The millisecond timestamp gives each download its own name, in the form
        // mnsmh_update_<millis>.apk.
        val targetFile = File(directory, "mnsmh_update_${System.currentTimeMillis()}.apk")
        // Stored before enqueueing, so both the completion receiver and onResume install this
        // file.
        apkFile = targetFile

        val request = DownloadManager.Request(uri).apply {
            setTitle("正在下载更新包")
            setDescription("下载完成后将打开安装界面")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(targetFile))
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Overwrites any earlier id, so only the newest download triggers an install.
        downloadId = manager.enqueue(request)

        // Registered once per activity and reused by later downloads, since it always compares
        // against the current downloadId.
        registerDownloadReceiver()

        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) {
            return
        }

        downloadReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    // Completions for other downloads, and broadcasts without the id extra (read
                    // as -1), are ignored.
                    val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (completedId != downloadId) {
                        return
                    }

                    // A completion broadcast alone does not mean success, so the status is queried
                    // before installing.
                    if (isDownloadSuccessful(completedId)) {
                        installApk()
                    } else {
                        Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The flags overload with RECEIVER_EXPORTED is used from API 33, where that constant
        // exists. Older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * An empty cursor or a missing status column counts as failure, and only STATUS_SUCCESSFUL
     * returns true. use closes the cursor on every return.
     */
    private fun isDownloadSuccessful(downloadId: Long): Boolean {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        manager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex < 0) {
                return false
            }
            val status = cursor.getInt(statusIndex)
            return status == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    private fun installApk() {
        // Nothing to install until startDownload has run in this activity instance.
        val file = apkFile ?: return
        if (!file.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // From API 26 the app needs permission to install unknown apps. Without it, the user goes
        // to that settings page and the install resumes in onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(
                this,
                "请允许安装未知来源应用后继续更新",
                Toast.LENGTH_LONG,
            ).show()
            // Set before startActivity, so the onResume after returning from settings sees it.
            installPending = true
            startActivity(settingsIntent)
            return
        }

        val apkUri =
            FileProvider.getUriForFile(this, "com.selvarix.mnsmh.update.fileprovider", file)

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI for this launch.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(installIntent)
    }

    // Consent flag as stored by the Flutter side in its shared preferences file.
    private fun hasAgreedPrivacy(): Boolean =
        getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        ).getBoolean("flutter.privacy_consent_agreed", false)

    /**
     * Channel and view type names must match the strings used on the Dart side.
     */
    companion object {
        private const val INTERSTITIAL_CHANNEL = "com.selvarix.mnsmh/interstitial_ad"
        private const val APP_CONTROL_CHANNEL = "com.selvarix.mnsmh/app_control"
        private const val FEED_AD_VIEW_TYPE = "com.selvarix.mnsmh/feed_ad"
    }

    private fun updateTaskTitle() {
        // Falls back to a fixed label when the app_name resource is blank after trimming.
        val label =
            getString(R.string.app_name).trim().ifEmpty { "喵诺斯漫画" }

        title = label
        // Sets both the activity title and the label shown for the task in recents.
        setTaskDescription(ActivityManager.TaskDescription(label))
    }

    // Applies the title now and again after short delays once the window is shown.
    private fun scheduleTitleRefresh() {
        updateTaskTitle()
        window.decorView.post { updateTaskTitle() }
        // Repeated at 500 ms and 1500 ms. Each run sets the same label again.
        window.decorView.postDelayed({ updateTaskTitle() }, 500)
        window.decorView.postDelayed({ updateTaskTitle() }, 1_500)
    }
}
