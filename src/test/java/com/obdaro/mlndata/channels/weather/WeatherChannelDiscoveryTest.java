/*
 * Checks that WeatherChannelDiscovery builds the right requests and reads channel JSON, using an
 * OkHttp interceptor that answers every call itself instead of reaching a network. The interceptor
 * appends each requested URL to a list in call order, so assertions can pick a request by the
 * order the test issued it. JUnit builds a new instance for each test method, so each test starts
 * with an empty list. Geo and name lookups are expected on the first host and id lookups on the
 * second, and parsing a defaults string must send no request at all.
 */
package com.obdaro.mlndata.channels.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdaro.mlndata.network.OkNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

// RxJava finds the Android classes on the class path and needs them working
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherChannelDiscoveryTest {

    /**
     * Filled by the interceptor; in the first test, index 0 is the geo call, 1 the name search and
     * 2 the id lookup.
     */
    private final List<HttpUrl> requested = new ArrayList<>();

    /**
     * Answers like the discovery service: a list for nearby and search, one channel by id.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
        // The choice of reply rests only on the path's ending, so any host or query gets an
        // answer.
        final HttpUrl url = chain.request().url();
        requested.add(url);
        final String body;
        // A path ending in /nearby gets two channels in a fixed order, which the test reads back
        // by position.
        if (url.encodedPath().endsWith("/nearby")) {
            body = "[" + channel("50309", "Des Moines, IA") + "," + channel("50010", "Ames, IA") + "]";
        } else if (url.encodedPath().endsWith("/search")) {
            // Search answers one channel, so single() on the name lookup succeeds; two would make
            // it throw.
            body = "[" + channel("50010", "Ames, IA") + "]";
        } else {
            // Any other path echoes its last segment as the id, e.g. a request ending in /61265
            // returns channel 61265, proving the id reached the path.
            body = channel(url.pathSegments().get(url.pathSize() - 1), "By Id");
        }
        // Builds the reply without chain.proceed, so no connection is ever opened; OkHttp requires
        // request, protocol, code and message before build() succeeds.
        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(body, MediaType.get("application/json"))).build();
    }).build();

    /**
     * The two hosts differ so the test can tell which lookup used which host.
     */
    private final WeatherChannelDiscovery discovery =
            new WeatherChannelDiscovery(new OkNetwork(client), "discover.example", "ids.example");

    /**
     * The feed path comes from the id, e.g. 50309 gives "/feeds/wx/50309.json"; the flag and
     * coordinates are the same for every channel.
     */
    private static String channel(String id, String name) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"pushEnabled\": true, \"feed\": \"/feeds/wx/" + id
                + ".json\", \"latitude\": 41.6, \"longitude\": -93.6}";
    }

    @Test
    public void channelsAreFoundByGeoByNameAndById() {
        // toList gathers the emitted channels and single() blocks until the stream completes.
        final List<WeatherContentChannel> nearby = discovery.lookupChannelByGeo(41.59, -93.62).toList().toBlocking().single();
        assertEquals(2, nearby.size());
        assertEquals("50309", nearby.get(0).getId());
        assertEquals("Des Moines, IA", nearby.get(0).getName());
        assertTrue(nearby.get(0).isPushEnabled());
        assertEquals("/feeds/wx/50309.json", nearby.get(0).getChannelFeed());
        assertEquals("discover.example", requested.get(0).host());
        // The query values are expected to keep the text of the doubles as passed, so 41.59 and
        // -93.62 appear unchanged.
        assertEquals("41.59", requested.get(0).queryParameter("lat"));
        assertEquals("-93.62", requested.get(0).queryParameter("lng"));

        assertEquals("50010", discovery.lookupChannelByName("50010").toBlocking().single().getId());
        assertEquals("50010", requested.get(1).queryParameter("q"));

        // 61265 appears in no list reply; it comes back only through the echoing branch.
        assertEquals("61265", discovery.lookupChannelById("61265").toBlocking().single().getId());
        assertEquals("ids.example", requested.get(2).host());
    }

    @Test
    public void defaultChannelsAreReadFromTheSettingWithoutAsking() {
        final List<WeatherContentChannel> defaults = discovery
                .extractChannelsFromDefaultsJson("[" + channel("50309", "Des Moines, IA") + "]")
                .toList().toBlocking().single();
        assertEquals(1, defaults.size());
        assertEquals("Des Moines, IA", defaults.get(0).getName());
        assertTrue(defaults.get(0).isPushEnabled());
        // An empty request list shows the defaults JSON is read with no network call.
        assertTrue(requested.isEmpty());
    }
}
