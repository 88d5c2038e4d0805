package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import rx.Observable;

/**
 * The app's live tile, read from the LIVE_TILE_URL setting's address.
 */
public class AppAlertService {

    private final OkNetwork network;
    private final String liveTileUrl;

    public AppAlertService(OkNetwork network, String liveTileUrl) {
        this.network = network;
        this.liveTileUrl = liveTileUrl;
    }

    /**
     * Empty when the app has no live tile address.
     */
    public Observable<LiveTileAlert> getLiveTileAlert() {
        if (liveTileUrl == null) {
            return Observable.empty();
        }
        return network.getUrl(liveTileUrl).compose(OkUtil.responseAsType(LiveTileAlert.class));
    }
}
