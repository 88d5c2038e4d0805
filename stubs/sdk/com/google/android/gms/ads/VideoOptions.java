// Stand-in for Google Mobile Ads VideoOptions (play-services-ads API, not served); the options change
// nothing, since every load of this stand-in answers "no fill".
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {}

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
