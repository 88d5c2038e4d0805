/*
 * Builds HTTPS URLs under channels/v1/wx on two hosts and fetches weather channels through the
 * shared network, with OkUtil parsing each response. The list lookups flatten the JSON array into
 * one emission per channel, in the order the server sends them. The id lookup emits the one parsed
 * channel. The default channels are parsed from a JSON string instead of fetched.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * Finds weather channels: {@code GET https://{discoverHost}/channels/v1/wx/nearby?lat=&lng=} and
 * {@code .../wx/search?q=} give lists, {@code GET https://{idLookupHost}/channels/v1/wx/{id}} one
 * channel.
 */
public class WeatherChannelDiscovery implements ChannelGeoLookup<WeatherContentChannel>,
        ChannelNameLookup<WeatherContentChannel>, ChannelIdLookup<WeatherContentChannel> {

    private static final String KIND = "wx";

    private final OkNetwork network;
    private final String discoverHost;
    private final String idLookupHost;

    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        this.discoverHost = discoverHost;
        this.idLookupHost = idLookupHost;
    }

    /**
     * The channels of the DEFAULT_CHANNELS setting, a JSON array of channels, parsed on
     * subscription.
     */
    public Observable<WeatherContentChannel> extractChannelsFromDefaultsJson(final String defaultsJson) {
        // fromCallable defers parsing until subscription and turns a parse failure into onError. A
        // two-element array yields two emissions in array order.
        return Observable.fromCallable(() -> OkUtil.gson().fromJson(defaultsJson, WeatherContentChannel[].class))
                .concatMap(Observable::from);
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
        // HttpUrl encodes the query values, and String.valueOf writes the coordinates. For
        // example, 51.5 and -0.12 give lat=51.5&lng=-0.12.
        return list(base(discoverHost).addPathSegment("nearby")
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lng", String.valueOf(longitude)));
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByName(String query) {
        return list(base(discoverHost).addPathSegment("search").addQueryParameter("q", query));
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(String channelId) {
        // addPathSegment percent-encodes the id, so a slash inside it stays part of a single
        // segment.
        return network.getUrl(base(idLookupHost).addPathSegment(channelId).build().toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel.class));
    }

    private Observable<WeatherContentChannel> list(HttpUrl.Builder url) {
        // concatMap flattens the parsed array in order; a failed request or parse ends the stream
        // with an error.
        return network.getUrl(url.build().toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel[].class))
                .concatMap(Observable::from);
    }

    private static HttpUrl.Builder base(String host) {
        return new HttpUrl.Builder().scheme("https").host(host).addPathSegments("channels/v1").addPathSegment(KIND);
    }
}
