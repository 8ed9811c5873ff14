/*
 * Shows one feed ad inside a Flutter platform view and reports what happens to it over a method
 * channel that belongs to this view alone. When Flutter calls "load", the call is answered at once
 * and one ad is then requested from the SDK. The first ad returned is kept and rendered as a
 * template, and its view is put into FeedContainer. Each layout of the container sends the child's
 * size to Flutter, in logical pixels, as "sizeChanged". The flags loadRequested and disposed are
 * shared by SDK callbacks that run on the UI thread. A "failed" or "closed" event first releases
 * the ad and sets disposed, so later callbacks and any second event are dropped.
 */
package ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.roundToInt

/**
 * 原生信息流广告视图，通过 PlatformView 展示。
 *
 * ## 高度通知
 * 每次广告容器 [FeedContainer] 的 `onLayout()` 被调用，
 * [notifySizeChanged] 对比宽高并仅在发生变化时向 Flutter 发送 `sizeChanged` 事件。
 */
class FeedAdView(
    context: Context,
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Map<String, Any?>?,
    private val hasPrivacyConsent: () -> Boolean,
) : PlatformView {
    /**
     * A missing or non-string codeId becomes an empty string after trim, and loadAd treats that as
     * a configuration error.
     */
    private val codeId = (args?.get("codeId") as? String ?: "").trim()
    /**
     * Width and height are logical pixels that default to 0f when absent or not numeric; loadAd
     * rejects any value that is not finite and positive.
     */
    private val width = (args?.get("width") as? Number)?.toFloat() ?: 0f
    private val height = (args?.get("height") as? Number)?.toFloat() ?: 0f
    /**
     * Only a Boolean true mutes the ad; any other value, including the string "true", leaves sound
     * on.
     */
    private val muted = args?.get("isMuted") == true
    /**
     * The viewId in the channel name gives each platform view instance its own channel.
     */
    private val channel = MethodChannel(messenger, "com.selvarix.mnsmh/feed_ad/$viewId")
    private val container = FeedContainer(context, this)

    /** 当前持有的信息流广告，释放时销毁。 */
    private var feedAd: TTFeedAd? = null

    /** 是否已触发过 SDK 加载请求（保证单次激活）。 */
    private var loadRequested = false

    /** 释放广告后置为 true；此后各回调直接返回，不再向 Flutter 发送事件。 */
    private var disposed = false

    /** 最后一次上报的宽度（像素），用于跳过无变化的尺寸通知。 */
    private var lastWidth = 0

    /** 最后一次上报的高度（像素），用于跳过无变化的尺寸通知。 */
    private var lastHeight = 0

    init {
        // The handler is registered in the constructor, so "load" is accepted as soon as Flutter
        // can reach this view.
        channel.setMethodCallHandler(::onMethodCall)
    }

    override fun getView(): View = container

    override fun dispose() {
        // The handler is unregistered before the release, so no further "load" is handled;
        // releaseAd sets disposed, which turns pending SDK callbacks into no-ops.
        channel.setMethodCallHandler(null)
        releaseAd()
    }

    /** 广告容器：高度随内容自适应，布局时上报子视图尺寸。 */
    private class FeedContainer(
        context: Context,
        private val owner: FeedAdView,
    ) : FrameLayout(context) {
        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            super.onLayout(changed, left, top, right, bottom)
            if (owner.disposed) return
            // Only the first child is reported; renderAd clears the container before adding, so it
            // holds at most the current ad view.
            val adView = getChildAt(0) ?: return
            owner.notifySizeChanged(adView)
        }

        override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int,
        ) {
            // Children are measured with an unbounded height so the ad keeps its natural height,
            // and resolveSize then fits the container to the parent's spec: with a 300px child,
            // AT_MOST 250 gives 250, EXACTLY 400 gives 400, and UNSPECIFIED gives 300.
            val childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            super.onMeasure(widthMeasureSpec, childHeightSpec)
            setMeasuredDimension(measuredWidth, resolveSize(measuredHeight, heightMeasureSpec))
        }
    }

    private fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "load" -> {
                // The Dart call completes before loading starts; the outcome arrives later as
                // "failed", "closed" or "sizeChanged".
                result.success(null)
                loadAd()
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 创建广告位并加载信息流广告。
     *
     * 此处守卫与 [loadRequested] 标志互补：
     * 前者阻止在配置错误时发起加载请求，后者提供单次激活语义。
     */
    private fun loadAd() {
        // loadRequested is set before validation, so a failed attempt is never retried by later
        // "load" calls.
        if (loadRequested || disposed) return
        loadRequested = true
        // Any failed check sends "failed", which also releases and disposes the view.
        if (!hasPrivacyConsent() || activity.isFinishing || activity.isDestroyed ||
            !TTAdSdk.isSdkReady() || codeId.isEmpty() ||
            width.isInfinite() || width.isNaN() || width <= 0f || height.isInfinite() || height.isNaN() ||
            height <= 0f
        ) {
            reportError("广告配置或 SDK 不可用")
            return
        }
        // Density turns logical sizes into pixels for the image size: width 360 and height 200 at
        // density 3 give 1080 by 600. The express size is passed in logical pixels with a zero
        // height.
        val density = container.resources.displayMetrics.density
        try {
            val adSlot =
                AdSlot
                    .Builder()
                    .setCodeId(codeId)
                    .setAdCount(1)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(
                        (width * density).roundToInt(),
                        (height * density).roundToInt(),
                    ).setExpressViewAcceptedSize(width, 0f)
                    .setMediationAdSlot(MediationAdSlot.Builder().setMuted(muted).build())
                    .build()
            // Exceptions thrown while the request is being made are caught below and reported as
            // "failed".
            TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(
                adSlot,
                object : TTAdNative.FeedAdListener {
                    override fun onFeedAdLoad(ads: List<TTFeedAd>?) {
                        // Results are handled on the UI thread, where the container and the shared
                        // flags are read and changed.
                        activity.runOnUiThread {
                            val ad = ads?.firstOrNull()
                            // 已释放或已持有广告时，销毁多余的广告。
                            if (disposed || feedAd != null) {
                                (ads ?: emptyList())
                                    .filterNot { it === feedAd }
                                    .forEach { destroyAd(it) }
                                return@runOnUiThread
                            }
                            // A null or empty list reaches this point only while the view is live
                            // and no ad is held.
                            if (ad == null) {
                                reportError("没有可展示的信息流广告")
                                return@runOnUiThread
                            }
                            // The first ad is kept and any extra ads are destroyed; for example,
                            // with two ads the second is destroyed.
                            feedAd = ad
                            (ads ?: emptyList()).drop(1).forEach { destroyAd(it) }
                            renderAd(ad)
                        }
                    }

                    override fun onError(
                        code: Int,
                        message: String?,
                    ) {
                        // The error code and message go only to the log; Flutter receives a bare
                        // "failed" event.
                        activity.runOnUiThread { reportError("加载失败 ($code): ${message.orEmpty()}") }
                    }
                },
            )
        } catch (error: Exception) {
            reportError("发起请求失败: ${error.message.orEmpty()}")
        }
    }

    /** 以模板方式渲染广告，成功后将广告视图装入容器。 */
    private fun renderAd(ad: TTFeedAd) {
        try {
            // 仅支持模板渲染的广告。
            val mediationManager = ad.mediationManager
            // Ads that are not template-rendered are rejected; reportError then releases and
            // destroys the ad just stored in feedAd.
            if (mediationManager == null || !mediationManager.isExpress) {
                reportError("广告位未返回模板渲染素材")
                return
            }
            ad.setDislikeCallback(
                activity,
                object : TTAdDislike.DislikeInteractionCallback {
                    override fun onShow() = Unit

                    override fun onCancel() = Unit

                    override fun onSelected(
                        position: Int,
                        value: String?,
                        enforce: Boolean,
                    ) {
                        // Any dislike choice closes the view: sendEvent releases the ad and then
                        // sends "closed".
                        activity.runOnUiThread { sendEvent("closed") }
                    }
                },
            )
            ad.setExpressRenderListener(
                object : MediationExpressRenderListener {
                    override fun onAdShow() = Unit

                    override fun onAdClick() = Unit

                    override fun onRenderSuccess(
                        view: View?,
                        viewWidth: Float,
                        viewHeight: Float,
                        mediation: Boolean,
                    ) {
                        activity.runOnUiThread {
                            // This check keeps a late render from attaching a view to a container
                            // that has been released.
                            if (disposed) return@runOnUiThread
                            // 优先使用广告自带的视图。
                            val contained = ad.adView ?: view
                            if (contained == null) {
                                reportError("模板渲染未返回视图")
                            } else if (contained.parent !== container) {
                                // Any existing layout params are copied into FrameLayout params,
                                // defaulting to full width and wrapped height, and the view is
                                // anchored at the top centre.
                                val layoutParams =
                                    FrameLayout.LayoutParams(
                                        contained.layoutParams ?: ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ),
                                    ).apply {
                                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                                    }
                                // 防止 View 已挂在旧的容器上时触发崩溃。
                                (contained.parent as? ViewGroup)?.removeView(contained)
                                // Clearing the container keeps the ad view as child 0, which is
                                // the child onLayout reads.
                                container.removeAllViews()
                                container.addView(contained, layoutParams)
                            }
                        }
                    }

                    override fun onRenderFail(
                        view: View?,
                        message: String?,
                        code: Int,
                    ) {
                        activity.runOnUiThread { reportError("渲染失败 ($code): ${message.orEmpty()}") }
                    }
                },
            )
            // render drives the listener above; exceptions thrown from it at once are reported as
            // "failed".
            ad.render()
        } catch (error: Exception) {
            reportError("模板渲染异常: ${error.message.orEmpty()}")
        }
    }

    /** 在尺寸有效且发生变化时，以逻辑像素向 Flutter 上报广告视图尺寸。 */
    private fun notifySizeChanged(adView: View) {
        val actualWidth = adView.width
        val actualHeight = adView.height
        // Zero sizes before the first layout and unchanged sizes are skipped. Because lastWidth
        // and lastHeight start at 0, the first non-zero layout is always reported.
        if (actualWidth <= 0 || actualHeight <= 0 || (actualWidth == lastWidth && actualHeight == lastHeight)) {
            return
        }
        lastWidth = actualWidth
        lastHeight = actualHeight
        // Dividing as doubles keeps fractions: 1080 by 540 at density 3 is sent as 360.0 by 180.0.
        val density = container.resources.displayMetrics.density.toDouble()
        channel.invokeMethod(
            "sizeChanged",
            mapOf("width" to actualWidth / density, "height" to actualHeight / density),
        )
    }

    private fun releaseAd() {
        // disposed is set first so that later events and callbacks are ignored. Clearing feedAd
        // also makes a late onFeedAdLoad destroy every ad it receives.
        disposed = true
        container.removeAllViews()
        val ad = feedAd
        feedAd = null
        ad?.let { destroyAd(it) }
    }

    /** 记录警告并向 Flutter 发送 `failed` 事件。 */
    private fun reportError(message: String) {
        // After disposal, errors are neither logged nor sent.
        if (disposed) return
        Log.w("FeedAdView", message)
        sendEvent("failed")
    }

    /** 销毁广告，忽略销毁时的异常。 */
    private fun destroyAd(ad: TTFeedAd) {
        // runCatching swallows anything that destroy throws, including non-Exception throwables.
        runCatching { ad.destroy() }
    }

    /** 释放广告后向 Flutter 发送一次性事件。 */
    private fun sendEvent(event: String) {
        if (disposed) return
        // Releasing before invoking sets disposed, so each view sends at most one "failed" or
        // "closed" event.
        releaseAd()
        channel.invokeMethod(event, null)
    }
}
