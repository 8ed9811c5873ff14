// Stand-in for the ad SDK's TTFeedAd: a template-rendered placeholder whose 关闭 control dislikes it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTFeedAd {
    /**
     * This stub is always template-rendered; in the SDK, isExpress depends on the loaded ad.
     */
    private final MediationBaseManager mediationManager = new MediationBaseManager(true);
    private final Context context;
    private final int width;
    private final int height;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private MediationExpressRenderListener renderListener;
    private View adView;

    TTFeedAd(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        renderListener = listener;
    }

    public void render() {
        adView = TTAdNative.placeholder(context, width, height, () -> {
            if (dislikeCallback != null) {
                dislikeCallback.onSelected(0, "关闭", false);
            }
        });
        float density = context.getResources().getDisplayMetrics().density;
        renderListener.onRenderSuccess(adView, width / density, height / density, true);
    }

    public View getAdView() {
        return adView;
    }

    public void destroy() {
        adView = null;
        dislikeCallback = null;
        renderListener = null;
    }
}
