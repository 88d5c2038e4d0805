package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

public interface ChannelIdLookup<C> {
    /**
     * The channel with the id; an unknown id is an error.
     */
    Observable<C> lookupChannelById(String channelId);
}
