package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

public interface ChannelNameLookup<C> {
    /**
     * The channels whose name or postal code matches the query.
     */
    Observable<C> lookupChannelByName(String query);
}
