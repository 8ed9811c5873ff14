/*
 * Builds one FeedAdView per Flutter platform view, passing on the shared activity, messenger and
 * consent check along with the view's id. Creation arguments decoded by StandardMessageCodec are
 * cast to a map; any other value becomes null, so every option falls back to its default and
 * loading reports failure.
 */
package ads.interstitial

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** 为 Flutter `AndroidView` 创建原生信息流广告视图的工厂类。 */
class FeedAdViewFactory(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val hasPrivacyConsent: () -> Boolean,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView =
        FeedAdView(
            context,
            activity,
            messenger,
            viewId,
            args as? Map<String, Any?>,
            hasPrivacyConsent,
        )
}
