// Stand-in for Amazon APS/DTB DTBAdUtil (com.amazon.android:aps-sdk, not served): copies a bid's
// targeting parameters into a Google Ad Manager request.
package com.amazon.device.ads;

import android.os.Bundle;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.Map;

public final class DTBAdUtil {
    private DTBAdUtil() {}

    public static AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(DTBAdResponse response) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        for (Map.Entry<String, String> e : response.getDefaultVideoAdsRequestCustomParams().entrySet()) {
            builder.addCustomTargeting(e.getKey(), e.getValue());
        }
        return builder;
    }

    public static void loadDTBParams(AdManagerAdRequest request, DTBAdResponse response) {
        Bundle targeting = request.getCustomTargeting();
        for (Map.Entry<String, String> e : response.getDefaultVideoAdsRequestCustomParams().entrySet()) {
            targeting.putString(e.getKey(), e.getValue());
        }
    }
}
