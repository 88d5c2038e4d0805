// Stand-in for Google Ad Manager AdManagerAdRequest (play-services-ads API, not served): holds the
// request's targeting.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Network extras and content URL show only in toString, with no getNetworkExtrasBundle or
 * getContentUrl as the SDK's request offers.
 */
public class AdManagerAdRequest {
    private final Bundle customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;
    private final String contentUrl;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = new Bundle(builder.customTargeting);
        networkExtras = new HashMap<>(builder.networkExtras);
        contentUrl = builder.contentUrl;
    }

    public Bundle getCustomTargeting() { return customTargeting; }

    @Override
    public String toString() {
        return "AdManagerAdRequest(targeting=" + customTargeting + ", extras=" + networkExtras + ", contentUrl=" + contentUrl + ")";
    }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private String contentUrl;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
