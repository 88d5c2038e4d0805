package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Single;

/**
 * The order topics are offered to the user in.
 */
public interface TopicOrderingService {

    Single<List<TopicChannel>> order(List<TopicChannel> topics);

    /**
     * Orders by the id list at the TOPIC_ORDER_URL setting (a JSON array of topic ids): the main
     * topic first, then the listed topics in list order, then the rest in their given order.
     * Without the setting only the main topic moves.
     */
    class Impl implements TopicOrderingService {
        private final OkNetwork network;
        private final String orderUrl;

        Impl(OkNetwork network, String orderUrl) {
            this.network = network;
            this.orderUrl = orderUrl;
        }

        public static Impl from(OkNetwork network, SettingRetriever settings) {
            return new Impl(network, settings.getSettingForKey("TOPIC_ORDER_URL").orNull());
        }

        @Override
        public Single<List<TopicChannel>> order(final List<TopicChannel> topics) {
            if (orderUrl == null) {
                return Single.just(sort(topics, Collections.<String>emptyList()));
            }
            return network.getUrl(orderUrl)
                    .compose(OkUtil.responseAsType(String[].class))
                    .map(ids -> sort(topics, Arrays.asList(ids)))
                    .toSingle();
        }

        public static List<TopicChannel> sort(List<TopicChannel> topics, final List<String> order) {
            final List<TopicChannel> sorted = new ArrayList<>(topics);
            // stable, so topics the list does not name keep their relative order
            Collections.sort(sorted, (a, b) -> Integer.compare(rank(a, order), rank(b, order)));
            return ImmutableList.copyOf(sorted);
        }

        private static int rank(TopicChannel topic, List<String> order) {
            if (PushManager.isMainTopic(topic.getId())) {
                return -1;
            }
            final int index = order.indexOf(topic.getId());
            return index < 0 ? order.size() : index;
        }
    }
}
