// Stand-in for Google Mobile Ads MediaContent (play-services-ads API, not served).
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();

    float getAspectRatio();
}
