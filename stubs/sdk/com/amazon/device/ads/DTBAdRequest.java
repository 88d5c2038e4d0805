// Stand-in for Amazon APS/DTB DTBAdRequest (com.amazon.android:aps-sdk, not served): every bid request
// answers "no fill" through DTBAdCallback.onFailure.
package com.amazon.device.ads;

import android.content.Context;

import java.util.Arrays;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(Context context) {}

    public void setSizes(DTBAdSize... sizes) { this.sizes = sizes; }

    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No fill for " + Arrays.toString(sizes)));
    }
}
