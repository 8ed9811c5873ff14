/*
 * Handles Flutter channel calls that load and then show one full-screen video ad at a time, and
 * allows each series id to be shown only once per process. handleMethodCall sends calls to loadAd,
 * show or the cancel branch. loadAd creates the single pending request, and its SDK callbacks are
 * reposted to the main-thread handler. handleLoadResult replies "ready" once both an ad object and
 * a cached signal have arrived. show claims the series before it displays the ad. finishRequest is
 * the common exit: it clears the timeout, destroys the ad and answers any open results with a
 * reason string.
 */
package ads.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class InterstitialAdManager(
    private val activity: Activity,
    private val hasPrivacyConsent: () -> Boolean,
) {
    /**
     * At most one request is live; callbacks compare against it by identity, so callbacks from an
     * ended request do nothing.
     */
    private var pending: PendingRequest? = null
    /**
     * Main-looper handler: SDK callbacks are posted here, so state changes and timeouts run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * result is the load reply; it is set to null once answered so it is replied to at most once.
     */
    private class PendingRequest(
        val requestId: String,
        val seriesId: String,
        val useMediation: Boolean,
        var result: MethodChannel.Result?,
    ) {
        var ad: TTFullScreenVideoAd? = null
        var ready = false
        // Set once the ad has actually been displayed; keeps the series claimed.
        var shown = false
        // A non-null showResult marks the show phase; load callbacks and the channel's cancel then
        // leave the request alone.
        var showResult: MethodChannel.Result? = null
        var timeoutTask: Runnable? = null
    }

    /**
     * A dialog or other window holding focus makes hasWindowFocus false, so load and show are
     * refused.
     */
    private fun canShowAd(): Boolean {
        return hasPrivacyConsent() &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.hasWindowFocus()
    }

    private fun clearTimeout(request: PendingRequest) {
        request.timeoutTask?.let(handler::removeCallbacks)
        request.timeoutTask = null
    }

    /**
     * Ends any pending request, even one being shown, unlike the channel "cancel" which checks the
     * id and phase.
     */
    fun cancel() {
        pending?.let { finishRequest(it, "cancelled") }
    }

    /**
     * Each step is wrapped separately, so a failure in one still runs the other and nothing
     * propagates.
     */
    private fun destroyAd(ad: TTFullScreenVideoAd) {
        runCatching { ad.setFullScreenVideoAdInteractionListener(null) }
        runCatching { ad.mediationManager?.destroy() }
    }

    private fun finishRequest(request: PendingRequest, reason: String) {
        // The identity check makes a second finish for the same request, such as a late timeout
        // after close, a no-op.
        if (pending !== request) return
        pending = null
        clearTimeout(request)
        val loadResult = request.result
        val showResult = request.showResult
        // Unclaims the series only if show began but onAdShow never fired and the reason is not
        // "closed". For example, a 5000 ms "show_failed" timeout lets the series load again.
        if (showResult != null && !request.shown && reason != "closed") {
            shownSeries.remove(request.seriesId)
        }
        // Results are detached before replying; both get the same reason, though the load reply is
        // usually already consumed by "ready".
        request.result = null
        request.showResult = null
        request.ad?.let(::destroyAd)
        loadResult?.success(reason)
        showResult?.success(reason)
    }

    /**
     * Replaces any earlier deadline, so only the current stage's timeout can end the request.
     */
    private fun scheduleTimeout(request: PendingRequest, delayMs: Long, reason: String) {
        clearTimeout(request)
        val timeout = Runnable { finishRequest(request, reason) }
        handler.postDelayed(timeout, delayMs)
        request.timeoutTask = timeout
    }

    private fun postLoadResult(
        request: PendingRequest,
        ad: TTFullScreenVideoAd?,
        cached: Boolean,
    ) {
        handler.post { handleLoadResult(request, ad, cached) }
    }

    private fun handleLoadResult(
        request: PendingRequest,
        ad: TTFullScreenVideoAd?,
        cached: Boolean,
    ) {
        // The request has ended or is showing, so a newly delivered ad is destroyed. The one
        // already held is skipped because finishRequest owns its cleanup.
        if (pending !== request || request.showResult != null) {
            ad?.takeIf { it !== request.ad }?.let(::destroyAd)
            return
        }
        // Both the load and cached callbacks may deliver an ad; a different instance replaces and
        // destroys the previous one.
        if (ad != null && ad !== request.ad) {
            request.ad?.let(::destroyAd)
            request.ad = ad
        }
        // Example: onFullScreenVideoAdLoad(ad) stores the ad with ready false and returns. A later
        // onFullScreenVideoCached() with null sets ready, and "ready" is sent. The reverse order
        // also works.
        request.ready = request.ready || cached
        if (!request.ready || request.ad == null) return
        // A null result means "ready" was already sent; later callbacks only swap the ad.
        val loadResult = request.result ?: return
        request.result = null
        // After "ready", show must arrive within 20000 ms or the request ends with "expired".
        scheduleTimeout(request, READY_TIMEOUT_MS, "expired")
        loadResult.success("ready")
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become empty strings, which loadAd rejects. seriesId is trimmed so
        // padded variants share one claim.
        val requestId = call.argument<String>("requestId").orEmpty()
        val seriesId = call.argument<String>("seriesId").orEmpty().trim()
        when (call.method) {
            "isSeriesClaimed" -> result.success(seriesId in shownSeries)
            "load" -> loadAd(
                requestId = requestId,
                seriesId = seriesId,
                codeId = call.argument<String>("codeId").orEmpty(),
                useMediation = call.argument<Boolean>("useMediation") == true,
                result = result,
            )
            "show" -> show(requestId, result)
            "cancel" -> {
                val request = pending
                // Only cancels the matching request before show starts; the caller always gets
                // success(null).
                if (request?.requestId == requestId && request.showResult == null) {
                    finishRequest(request, "cancelled")
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun loadAd(
        requestId: String,
        seriesId: String,
        codeId: String,
        useMediation: Boolean,
        result: MethodChannel.Result,
    ) {
        // Every outcome is sent via success with a reason string, never as a channel error.
        if (seriesId in shownSeries) {
            result.success("already_shown")
            return
        }
        if (pending != null) {
            result.success("busy")
            return
        }
        if (requestId.isBlank() ||
            seriesId.isBlank() ||
            codeId.isBlank() ||
            !canShowAd() ||
            !TTAdSdk.isInitSuccess()
        ) {
            result.success("unavailable")
            return
        }

        val request = PendingRequest(requestId, seriesId, useMediation, result)
        // The request is made pending before the SDK call so that its callbacks find it; the 12000
        // ms timeout ends it with "timeout".
        pending = request
        scheduleTimeout(request, LOAD_TIMEOUT_MS, "timeout")

        try {
            val slot = AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .apply {
                    if (useMediation) {
                        setMediationAdSlot(MediationAdSlot.Builder().setMuted(true).build())
                    }
                }
                .build()
            TTAdSdk.getAdManager()
                .createAdNative(activity)
                .loadFullScreenVideoAd(
                    slot,
                    object : TTAdNative.FullScreenVideoAdListener {
                        override fun onError(code: Int, message: String) {
                            handler.post {
                                // Errors arriving after the request ended or entered the show
                                // phase are ignored.
                                if (pending === request && request.showResult == null) {
                                    Log.w(TAG, "Load failed: $code $message")
                                    finishRequest(request, "failed")
                                }
                            }
                        }

                        override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                            postLoadResult(request, ad, false)
                        }

                        override fun onFullScreenVideoCached() {
                            postLoadResult(request, null, true)
                        }

                        override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                            postLoadResult(request, ad, true)
                        }
                    },
                )
        } catch (error: Exception) {
            Log.w(TAG, "Unable to load", error)
            // A synchronous exception ends the request at once with "failed".
            finishRequest(request, "failed")
        }
    }

    private fun show(requestId: String, result: MethodChannel.Result) {
        val request = pending
        val ad = request?.ad
        // Needs a matching id, a held ad and the cached signal.
        if (request?.requestId != requestId || ad == null || !request.ready) {
            result.success("unavailable")
            return
        }
        if (request.showResult != null) {
            result.success("busy")
            return
        }
        // A bad device state or an unready mediation ad ends the whole request, not just this show
        // attempt.
        if (!canShowAd() ||
            (request.useMediation && ad.mediationManager?.isReady != true)
        ) {
            finishRequest(request, "unavailable")
            result.success("unavailable")
            return
        }
        // add returns false if another request claimed the series between load and show.
        if (!shownSeries.add(request.seriesId)) {
            finishRequest(request, "already_shown")
            result.success("already_shown")
            return
        }
        request.showResult = result
        // If onAdShow does not fire within 5000 ms, the request ends with "show_failed" and the
        // series is unclaimed.
        scheduleTimeout(request, SHOW_TIMEOUT_MS, "show_failed")
        try {
            ad.setFullScreenVideoAdInteractionListener(
                object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                    override fun onAdClose() {
                        // Close answers the show result with "closed"; the series stays claimed.
                        handler.post { finishRequest(request, "closed") }
                    }

                    override fun onAdShow() {
                        // Marks the ad as displayed and stops the show timeout; from then on only
                        // close or cancel() ends the request.
                        activity.runOnUiThread {
                            if (pending === request) {
                                request.shown = true
                                clearTimeout(request)
                            }
                        }
                    }

                    override fun onAdVideoBarClick() = Unit

                    override fun onSkippedVideo() = Unit

                    override fun onVideoComplete() = Unit
                },
            )
            ad.showFullScreenVideoAd(activity)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to show", error)
            finishRequest(request, "show_failed")
        }
    }

    companion object {
        private const val TAG = "InterstitialAd"
        private const val LOAD_TIMEOUT_MS = 12_000L
        private const val READY_TIMEOUT_MS = 20_000L
        private const val SHOW_TIMEOUT_MS = 5_000L
        /**
         * Held in the companion, so claims are shared by all managers for the process lifetime but
         * are lost on restart.
         */
        private val shownSeries = mutableSetOf<String>()
    }
}
