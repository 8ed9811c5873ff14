// Stand-in for the ad SDK's TTAdConstant: the orientation of a full-screen ad.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1;
}
