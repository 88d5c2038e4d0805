// Stand-in for Google Mobile Ads NativeAdOptions (play-services-ads API, not served); the options
// change nothing, since every load of this stand-in answers "no fill".
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private NativeAdOptions() {}

    public static final class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) { return this; }

        public Builder setMediaAspectRatio(int mediaAspectRatio) { return this; }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
