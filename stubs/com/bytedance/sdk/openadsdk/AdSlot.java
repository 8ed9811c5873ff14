// Stand-in for the ad SDK's AdSlot: what an ad request asks for, as AdSlot.Builder was given it.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    final int adCount;
    final int imgAcceptedWidth;
    final int imgAcceptedHeight;
    final float expressViewAcceptedWidth;

    private AdSlot(Builder builder) {
        adCount = builder.adCount;
        imgAcceptedWidth = builder.imgAcceptedWidth;
        imgAcceptedHeight = builder.imgAcceptedHeight;
        expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
    }

    public static class Builder {
        private int adCount = 1;
        private int imgAcceptedWidth;
        private int imgAcceptedHeight;
        private float expressViewAcceptedWidth;

        /**
         * The code id, orientation, load type, deep link and mediation options are dropped in this
         * stub, while the SDK's AdSlot keeps them.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            imgAcceptedWidth = width;
            imgAcceptedHeight = height;
            return this;
        }

        /**
         * The height is dropped here, unlike in the SDK.
         */
        public Builder setExpressViewAcceptedSize(float width, float height) {
            expressViewAcceptedWidth = width;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
