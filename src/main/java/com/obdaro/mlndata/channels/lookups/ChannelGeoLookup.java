package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

public interface ChannelGeoLookup<C> {
    /**
     * The channels near the point, nearest first.
     */
    Observable<C> lookupChannelByGeo(double latitude, double longitude);
}
