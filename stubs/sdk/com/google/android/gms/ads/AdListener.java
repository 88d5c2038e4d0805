// Stand-in for Google Mobile Ads AdListener (play-services-ads API, not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
