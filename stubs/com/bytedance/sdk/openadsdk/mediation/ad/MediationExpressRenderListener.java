// Stand-in for the ad SDK's MediationExpressRenderListener: hears how a template-rendered ad renders.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {
    void onRenderSuccess(View view, float width, float height, boolean mediation);

    void onRenderFail(View view, String message, int code);

    void onAdClick();

    void onAdShow();
}
