// Stand-in for Amazon APS/DTB DTBAdResponse (com.amazon.android:aps-sdk, not served): the bid's custom
// targeting parameters.
package com.amazon.device.ads;

import java.util.Map;

public class DTBAdResponse {
    private final Map<String, String> customParams;

    public DTBAdResponse(Map<String, String> customParams) { this.customParams = customParams; }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() { return customParams; }
}
