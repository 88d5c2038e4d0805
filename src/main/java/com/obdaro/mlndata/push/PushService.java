package com.obdaro.mlndata.push;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.obdaro.mlndata.push.data.v2.PushSubscriptionRequestData;

import java.util.Map;

import rx.Completable;

/**
 * Registers the device's push choices with the push server.
 */
public interface PushService {

    /**
     * For a device without a push token: nothing is sent and every update succeeds.
     */
    PushService NO_OP = (enabled, topics, channels) -> Completable.complete();

    /**
     * Replaces what the server holds for this device: the master switch and, per topic and weather
     * channel id, whether to push it.
     */
    Completable updateSubscriptions(boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> channels);

    /**
     * {@code POST https://{domain}/push/v2/subscriptions} with a {@link PushSubscriptionRequestData}.
     */
    class Impl implements PushService {
        private final OkNetwork network;
        private final String domain;
        private final String appId;
        private final String token;
        private final String uuid;
        private final AppVpd vpd;

        public Impl(OkNetwork network, String domain, String appId, String token, String uuid, AppVpd vpd) {
            this.network = network;
            this.domain = domain;
            this.appId = appId;
            this.token = token;
            this.uuid = uuid;
            this.vpd = vpd;
        }

        @Override
        public Completable updateSubscriptions(boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> channels) {
            final PushSubscriptionRequestData request = new PushSubscriptionRequestData(
                    System.currentTimeMillis(),
                    new PushSubscriptionRequestData.DeviceInfo(uuid, token),
                    new PushSubscriptionRequestData.AppInfo(appId),
                    new PushSubscriptionRequestData.SubscriptionInfo(enabled, topics, channels),
                    vpd);
            return network.postJson("https://" + domain + "/push/v2/subscriptions", OkUtil.gson().toJson(request))
                    .compose(OkNetwork.AS_STRING)
                    .toCompletable();
        }
    }
}
