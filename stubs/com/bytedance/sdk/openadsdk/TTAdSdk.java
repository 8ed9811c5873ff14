// Stand-in for the ad SDK's TTAdSdk: there is no ad service here to start, so it is always ready.
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    public static boolean isSdkReady() {
        return true;
    }

    public static boolean isInitSuccess() {
        return true;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
