/*
 * Stand-in for the ad SDK's TTAdNative, the ad loader. There is no ad service here: each load
 * answers on the main thread with plain placeholder ads of the slot's count and sizes.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    /** Each feed ad is as wide as the express width and as high as the accepted image size gives. */
    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(slot.expressViewAcceptedWidth * density);
        int height = Math.round(width * (float) slot.imgAcceptedHeight / slot.imgAcceptedWidth);
        List<TTFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
            ads.add(new TTFeedAd(context, width, height));
        }
        handler.post(() -> listener.onFeedAdLoad(ads));
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        handler.post(() -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    /** A placeholder ad: one solid colour, the word 广告 and a 关闭 control that runs close. */
    static View placeholder(Context context, int width, int height, Runnable close) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.rgb(255, 193, 7));
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextColor(Color.BLACK);
        frame.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button button = new Button(context);
        button.setText("关闭");
        button.setOnClickListener(v -> close.run());
        frame.addView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
        return frame;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
