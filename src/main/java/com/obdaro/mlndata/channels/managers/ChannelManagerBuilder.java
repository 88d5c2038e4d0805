/*
 * Turns the stored list of user choices into a StoredChannelManager without blocking. Each stored
 * id is looked up in turn and paired with its stored choice. The results keep the stored order,
 * and the manager is built over the same store.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import timber.log.Timber;

/**
 * Builds a manager of user-added channels (weather locations) from the stored choices, looking
 * each channel up by id.
 */
public final class ChannelManagerBuilder {

    private ChannelManagerBuilder() {
    }

    public static class Config<C extends PushChannel> {
        final JsonRepo<List<UserChannel>> store;
        final ChannelIdLookup<C> lookup;

        public Config(JsonRepo<List<UserChannel>> store, ChannelIdLookup<C> lookup) {
            this.store = store;
            this.lookup = lookup;
        }
    }

    /**
     * A stored channel that cannot be looked up is left out.
     */
    static <C extends PushChannel> Single<StoredChannelManager<C>> build(final Config<C> config) {
        // Reading the store happens when build is called, not when the result is subscribed. An
        // empty store gives an empty manager rather than an error.
        final List<UserChannel> stored = config.store.get(Collections.<UserChannel>emptyList());
        // concatMap keeps the stored order even when lookups answer out of order. first() keeps
        // only the first channel a lookup emits, and it fails on a lookup that emits nothing,
        // which the handler below turns into a skipped channel.
        return Observable.from(stored)
                .concatMap(choice -> config.lookup.lookupChannelById(choice.getChannelId())
                        .first()
                        .map(channel -> new UserSubscription<>(channel, choice.isUserSubscribed()))
                        .onErrorResumeNext(e -> {
                            // A skipped channel stays in the store only until the manager's next
                            // save, which writes just the channels the manager holds.
                            Timber.w(e, "Unable to look up stored channel %s", choice.getChannelId());
                            return Observable.empty();
                        }))
                .toList()
                .map(subscriptions -> new StoredChannelManager<>(config.store, subscriptions))
                .toSingle();
    }
}
