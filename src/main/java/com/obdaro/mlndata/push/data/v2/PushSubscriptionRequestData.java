/*
 * Immutable request body for a push subscription, grouping a timestamp with device, app,
 * subscription and vpd blocks. The @Expose marks let a Gson instance set to require them serialize
 * these fields and skip any others.
 */
package com.obdaro.mlndata.push.data.v2;

import com.google.gson.annotations.Expose;

import java.util.Map;

@SuppressWarnings("unused")
public class PushSubscriptionRequestData {
    @Expose public final long timestamp;
    @Expose public final DeviceInfo device;
    @Expose public final AppInfo app;
    @Expose public final SubscriptionInfo subscriptions;
    @Expose public final AppVpd vpd;

    public PushSubscriptionRequestData(
            long timestamp,
            DeviceInfo device,
            AppInfo app,
            SubscriptionInfo subscriptions,
            AppVpd vpd
    ){
        this.timestamp = timestamp;
        this.device = device;
        this.app = app;
        this.subscriptions = subscriptions;
        this.vpd = vpd;
    }

    public static class DeviceInfo {
        @Expose public final String platform;
        @Expose public final String uuid;
        @Expose public final String token;

        public DeviceInfo(String uuid, String token){
            // The platform is fixed to "GCM" for every device; callers supply only uuid and token.
            this.platform = "GCM";
            this.uuid = uuid;
            this.token = token;
        }
    }

    public static class SubscriptionInfo {
        @Expose public final boolean enabled;
        /**
         * Both maps go from a name to an on or off flag and are kept by reference as passed, so
         * later changes by the caller show up in the serialized output.
         */
        @Expose public final Map<String,Boolean> topics;
        @Expose public final Map<String,Boolean> channels;

        public SubscriptionInfo(boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> channels) {
            this.enabled = enabled;
            this.topics = topics;
            this.channels = channels;
        }
    }

    public static class AppInfo {
        @Expose public final String key;

        public AppInfo(String key) {
            this.key = key;
        }
    }
}
