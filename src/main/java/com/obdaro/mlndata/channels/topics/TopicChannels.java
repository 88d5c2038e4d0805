/*
 * Walks every category's subcategories in content order and makes one TopicChannel per distinct
 * topic channel id found in their push info. A LinkedHashMap keyed by id keeps the first
 * subcategory that names each topic, along with the order of first appearance. The resulting list
 * is immutable and fixed once built.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The topics of the app's content: one per topic push channel named by a subcategory, in content
 * order.
 */
public class TopicChannels {

    private final List<TopicChannel> topics;

    private TopicChannels(List<TopicChannel> topics) {
        this.topics = topics;
    }

    /**
     * A channel named by several subcategories takes the first one's name, image and page.
     */
    public static TopicChannels fromContent(ContentRetriever content) {
        final Map<String, TopicChannel> found = new LinkedHashMap<>();
        for (Category category : content.getCategories()) {
            for (Subcategory subcategory : category.getSubcategories()) {
                final PushInfo pushInfo = subcategory.getPushInfo();
                // Skips subcategories without push info, with a non-topic channel type, without a
                // channel id, or whose id was already taken.
                if (pushInfo == null || pushInfo.getChannelType() != ChannelType.TOPIC
                        || pushInfo.getChannelId() == null || found.containsKey(pushInfo.getChannelId())) {
                    continue;
                }
                // The push info's source name is preferred over the subcategory's own name.
                final String name = pushInfo.getSourceName() != null ? pushInfo.getSourceName() : subcategory.getName();
                // The stored URI names this category and subcategory, which
                // TopicChannel.contentUri parses back.
                found.put(pushInfo.getChannelId(), new TopicChannel(pushInfo.getChannelId(), name, subcategory.getImageUrl(),
                        new MlnNavUri(category.getId(), subcategory.getId()).asStringUrl()));
            }
        }
        return new TopicChannels(ImmutableList.copyOf(found.values()));
    }

    public boolean contains(TopicChannel channel) {
        // Matches by id, through TopicChannel.equals.
        return topics.contains(channel);
    }

    public List<TopicChannel> asList() {
        return topics;
    }
}
