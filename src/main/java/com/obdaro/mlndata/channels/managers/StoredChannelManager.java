/*
 * Holds the user's channels and choices in memory as an ordered list, guarded by the object's
 * lock. After each edit it writes the whole list back to the store as UserChannel records. Every
 * lookup goes through indexOf, a linear search by channel id. Subscription edits call the change
 * action only after the lock is released.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Actions;

/**
 * Channels with the user's choices, kept in a JSON repo of {@link UserChannel}s in list order;
 * every change of a subscription is reported to the change action.
 */
public class StoredChannelManager<C extends PushChannel> implements ChannelManager.Mutable<C> {

    private final JsonRepo<List<UserChannel>> store;
    private final List<UserSubscription<C>> subscriptions;
    /**
     * It is volatile so that an action set on one thread is seen by edits on another. It starts as
     * a no-op, so edits made before setOnChange call nothing.
     */
    private volatile Action0 onChange = Actions.empty();

    StoredChannelManager(JsonRepo<List<UserChannel>> store, List<UserSubscription<C>> subscriptions) {
        this.store = store;
        // The list is copied so that later edits never touch the caller's list, which may not
        // allow changes.
        this.subscriptions = new ArrayList<>(subscriptions);
    }

    public void setOnChange(Action0 onChange) {
        this.onChange = onChange;
    }

    /**
     * Channel id to the user's choice, in list order.
     */
    public synchronized Map<String, Boolean> getSubscriptionMap() {
        // A fresh LinkedHashMap on each call keeps list order and can be held as a snapshot. For
        // example, [a on, b off] gives {a=true, b=false}.
        final Map<String, Boolean> map = new LinkedHashMap<>();
        for (UserSubscription<C> subscription : subscriptions) {
            map.put(subscription.channel.getId(), subscription.isSubscribed);
        }
        return map;
    }

    @Override
    public synchronized List<UserSubscription<C>> getAllSubscriptions() {
        // The copy is immutable, so callers can iterate over it while another thread edits the
        // manager.
        return ImmutableList.copyOf(subscriptions);
    }

    @Override
    public synchronized UserSubscription<C> getSubscription(String channelId) {
        final int index = indexOf(channelId);
        return index < 0 ? null : subscriptions.get(index);
    }

    @Override
    public boolean isSubscribed(String channelId) {
        // An untracked channel counts as not subscribed.
        final UserSubscription<C> subscription = getSubscription(channelId);
        return subscription != null && subscription.isSubscribed;
    }

    @Override
    public boolean isTrackingChannel(String channelId) {
        return indexOf(channelId) >= 0;
    }

    @Override
    public void setSubscribed(String channelId, boolean subscribed) {
        synchronized (this) {
            final int index = indexOf(channelId);
            // An unknown id returns inside the lock, so nothing is saved and no change is
            // reported.
            if (index < 0) {
                return;
            }
            // UserSubscription is immutable, so the entry is replaced rather than edited.
            subscriptions.set(index, new UserSubscription<>(subscriptions.get(index).channel, subscribed));
            save();
        }
        // Called after the lock is released, so the action, for example PushManager.forceUpdate
        // taking its own lock, never runs while this manager's lock is held.
        onChange.call();
    }

    @Override
    public void addChannel(C channel, boolean subscribed) {
        synchronized (this) {
            final int index = indexOf(channel.getId());
            if (index < 0) {
                subscriptions.add(new UserSubscription<>(channel, subscribed));
            } else {
                // Replacing keeps the channel's position but stores the newly passed channel
                // object with the new choice.
                subscriptions.set(index, new UserSubscription<>(channel, subscribed));
            }
            save();
        }
        onChange.call();
    }

    @Override
    public void removeChannel(String channelId) {
        synchronized (this) {
            final int index = indexOf(channelId);
            if (index < 0) {
                return;
            }
            subscriptions.remove(index);
            save();
        }
        onChange.call();
    }

    @Override
    public synchronized int indexOf(String channelId) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (subscriptions.get(i).channel.getId().equals(channelId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The channel takes the place of the one at position, which moves towards where it came from.
     */
    @Override
    public synchronized void moveChannel(String channelId, int position) {
        final int index = indexOf(channelId);
        if (index < 0) {
            return;
        }
        // Removing first shifts the later entries down, so position counts in the list without the
        // channel and must lie between 0 and size-1. For example, moving c to 1 in [a,b,c,d] gives
        // [a,c,b,d].
        subscriptions.add(position, subscriptions.remove(index));
        save();
    }

    /**
     * Rewrites the whole list, so the store matches the memory order and holds only tracked
     * channels. Callers already hold the lock.
     */
    private void save() {
        final List<UserChannel> stored = new ArrayList<>();
        for (UserSubscription<C> subscription : subscriptions) {
            stored.add(new UserChannel(subscription.channel.getId(), subscription.isSubscribed));
        }
        store.put(stored);
    }
}
