// Stand-in for Amazon APS/DTB DTBAdCallback (com.amazon.android:aps-sdk, not served).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
