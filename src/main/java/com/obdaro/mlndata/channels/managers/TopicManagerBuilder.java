/*
 * Builds the topic manager from the topics the content offers now. It asks the ordering service
 * for their order and, if that fails, falls back to the order saved in the topic store. It saves
 * the resulting list, then pairs each topic with the user's stored choice. Stored choices for
 * topics no longer offered get no entry, and the user store is only read here.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;
import timber.log.Timber;

/**
 * Builds the manager of the content's topics, in the ordering service's order (the last stored
 * order when the service fails). A topic the user never chose is subscribed only if it is the
 * main topic.
 */
public final class TopicManagerBuilder {

    private TopicManagerBuilder() {
    }

    public static class Config {
        final JsonRepo<List<TopicChannel>> topicStore;
        final JsonRepo<List<UserChannel>> userStore;
        final TopicChannels allTopics;
        final TopicOrderingService ordering;

        public Config(JsonRepo<List<TopicChannel>> topicStore, JsonRepo<List<UserChannel>> userStore,
                      TopicChannels allTopics, TopicOrderingService ordering) {
            this.topicStore = topicStore;
            this.userStore = userStore;
            this.allTopics = allTopics;
            this.ordering = ordering;
        }
    }

    static Single<StoredChannelManager<TopicChannel>> build(final Config config) {
        final List<TopicChannel> current = config.allTopics.asList();
        return config.ordering.order(current)
                .onErrorReturn(e -> {
                    Timber.w(e, "Unable to order topics, keeping the last order");
                    final List<String> lastOrder = new ArrayList<>();
                    for (TopicChannel topic : config.topicStore.get(Collections.<TopicChannel>emptyList())) {
                        lastOrder.add(topic.getId());
                    }
                    return TopicOrderingService.Impl.sort(current, lastOrder);
                })
                .map(ordered -> {
                    // The order is saved so that the next failed ordering can reuse it.
                    config.topicStore.put(ordered);
                    final Map<String, Boolean> chosen = new HashMap<>();
                    // If an id appears twice, its later choice overwrites the earlier one.
                    for (UserChannel choice : config.userStore.get(Collections.<UserChannel>emptyList())) {
                        chosen.put(choice.getChannelId(), choice.isUserSubscribed());
                    }
                    final List<UserSubscription<TopicChannel>> subscriptions = new ArrayList<>();
                    for (TopicChannel topic : ordered) {
                        final Boolean choice = chosen.get(topic.getId());
                        // Without a stored choice, only the main topic starts subscribed. For
                        // example, a newly offered topic "x" starts off.
                        subscriptions.add(new UserSubscription<>(topic, choice != null ? choice : PushManager.isMainTopic(topic.getId())));
                    }
                    return new StoredChannelManager<>(config.userStore, subscriptions);
                });
    }
}
