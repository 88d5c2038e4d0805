package com.obdaro.mlndata.channels;

import java.util.List;

/**
 * The channels of one kind the user keeps, each with whether the user wants its pushes.
 */
public interface ChannelManager<C> {

    /**
     * Every tracked channel in the user's order.
     */
    List<UserSubscription<C>> getAllSubscriptions();

    /**
     * Null when the channel is not tracked.
     */
    UserSubscription<C> getSubscription(String channelId);

    boolean isSubscribed(String channelId);

    boolean isTrackingChannel(String channelId);

    /**
     * Stores the choice and sends the subscriptions to the push server; an untracked channel is
     * ignored.
     */
    void setSubscribed(String channelId, boolean subscribed);

    /**
     * A manager whose list of channels the user edits.
     */
    interface Mutable<C> extends ChannelManager<C> {
        /**
         * Appends the channel; a tracked one only has its subscription set.
         */
        void addChannel(C channel, boolean subscribed);

        void removeChannel(String channelId);

        /**
         * -1 when the channel is not tracked.
         */
        int indexOf(String channelId);

        void moveChannel(String channelId, int position);
    }

    class UserSubscription<C> {
        public final C channel;
        public final boolean isSubscribed;

        public UserSubscription(C channel, boolean isSubscribed) {
            this.channel = channel;
            this.isSubscribed = isSubscribed;
        }
    }
}
