// Stand-in for the ad SDK's TTAdLoadType: how an ad is asked for.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
