/*
 * Runs the channel discovery, weather and push clients against an in-process HTTPS server, using
 * the hosts its app settings name. Before each test the shared network wrapper gets a client whose
 * DNS maps every host to loopback and whose interceptor moves each request to the server's port;
 * after each test the server stops. The first test looks up channels by position, name and id,
 * then reads a metric forecast and alerts. The second writes a push registration, then reads the
 * stored record back with a GET and compares it field by field.
 */
package com.obdaro.mlndata.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.PushService;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;
import com.newssynergy.farm.stubs.server.StandInServer;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The weather, channel and push clients against the in-process stand-in server, with the hosts
 * the stand-in's app settings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherStandInTest {

    private StandInServer server;
    private OkNetwork network;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port; the interceptor below reads it from httpsPort().
        server = StandInServer.start(0, -1);
        network = new OkNetwork(new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .addInterceptor(chain -> {
                    final Request request = chain.request();
                    // Only the port is rewritten; host, path and query stay, so TLS checks the
                    // named host.
                    return chain.proceed(request.newBuilder().url(request.url().newBuilder().port(server.httpsPort()).build()).build());
                })
                .build());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void channelsAndTheirWeatherComeFromTheStandIn() {
        // One host serves both discovery roles here.
        final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(network, "content.farm.test", "content.farm.test");
        final List<String> nearAmes = new ArrayList<>();
        for (WeatherContentChannel channel : discovery.lookupChannelByGeo(42.02, -93.62).toList().toBlocking().single()) {
            nearAmes.add(channel.getId());
        }
        // Only the first two positions are checked, so any further results would not fail the
        // test.
        assertEquals("wx-50010", nearAmes.get(0));
        assertEquals("wx-50309", nearAmes.get(1));
        // A search by a numeric code and one by a lowercase city name must each match exactly one
        // channel, since single() throws on more.
        assertEquals("Cedar Rapids, IA", discovery.lookupChannelByName("52402").toBlocking().single().getName());
        assertEquals("wx-52240", discovery.lookupChannelByName("iowa city").toBlocking().single().getId());
        assertFalse(discovery.lookupChannelById("wx-51501").toBlocking().single().isPushEnabled());

        // Builds the service settings from JSON, asking for metric units.
        final WeatherServiceConfig metric = OkUtil.gson().fromJson("{\"host\": \"content.farm.test\", \"units\": \"METRIC\"}", WeatherServiceConfig.class);
        final DailyForecastData forecast = new WeatherService(network, metric, "3126").getDailyForecast("wx-50309").toBlocking().single();
        assertEquals("wx-50309", forecast.getLocation().getId());
        // Five daily entries are expected in the forecast.
        assertEquals(5, forecast.getDailyForecasts().size());
        // 74 °F in the data file, asked for in Celsius
        assertEquals(23.3, forecast.getTemperature().getCelsiusTemp(), 0.05);
        // Converting back gives about 74 again, within 0.1.
        assertEquals(74.0, forecast.getTemperature().getFahrenheitTemp(), 0.1);
        // Two alerts are expected for the channel, counted from the emitted stream.
        assertEquals(2, new WeatherService(network, metric, "3126").getAlertsForChannel("wx-50309").count().toBlocking().single().intValue());
    }

    @Test
    public void theStandInKeepsTheDeviceRegistration() throws IOException {
        // await() blocks until the update completes, so the read below sees the stored result.
        new PushService.Impl(network, "content.farm.test", "3126", "token-1", "device-1", new AppVpd("v5.12.19", "robolectric", "35", "15"))
                .updateSubscriptions(true, ImmutableMap.of("topic-local", true), ImmutableMap.of("wx-50309", false))
                .await();

        // Reads the stored registration for device-1 as text and parses it into a JsonObject.
        final JsonObject kept = OkUtil.gson().fromJson(network.getUrl("https://content.farm.test/push/v2/subscriptions/device-1")
                .compose(OkNetwork.AS_STRING).toBlocking().single(), JsonObject.class);
        // Token and app key come back as sent.
        assertEquals("token-1", kept.getAsJsonObject("device").get("token").getAsString());
        assertEquals("3126", kept.getAsJsonObject("app").get("key").getAsString());
        final JsonObject subscriptions = kept.getAsJsonObject("subscriptions");
        // The enabled flag, the topic set to true and the channel set to false each come back as
        // sent.
        assertTrue(subscriptions.get("enabled").getAsBoolean());
        assertTrue(subscriptions.getAsJsonObject("topics").get("topic-local").getAsBoolean());
        assertFalse(subscriptions.getAsJsonObject("channels").get("wx-50309").getAsBoolean());
    }
}
