// Stand-in for Google Ad Manager AdManagerAdView (play-services-ads API, not served): an empty view
// whose loads answer "no fill" through its AdListener.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/**
 * loadAd reports no fill at once, inside the call, where the SDK answers asynchronously. After
 * destroy the listener is cleared, so later loads report nothing.
 */
public class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;

    public AdManagerAdView(Context context) { super(context); }

    public AdManagerAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AdSize[] getAdSizes() { return adSizes; }

    public void setAdSizes(AdSize[] adSizes) { this.adSizes = adSizes; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdManagerAdRequest request) {
        if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { adListener = null; }
}
