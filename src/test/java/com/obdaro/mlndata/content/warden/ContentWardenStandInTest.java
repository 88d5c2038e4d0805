/*
 * Loads an app's structure, settings and feeds through ContentWarden from an in-process HTTPS
 * server. Before each test, startServer starts a new server and builds an OkHttp client whose DNS
 * maps every host to loopback and whose interceptor moves each request to the server's port, so
 * host names taken from settings still reach the local server. After each test the server is
 * stopped. The tests cover the category list, setting lookups with mappers, feed reads first from
 * the server and then from memory, and the failure for an unknown app.
 */
package com.obdaro.mlndata.content.warden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.newssynergy.farm.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Application;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Loads app 3126 from the in-process stand-in server over TLS (surefire passes its trust store).
 * Every host resolves to this machine and every request goes to the server's port. Runs under
 * Robolectric because RxJava looks up android.os.Build when android-all is on the class path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentWardenStandInTest {

    private StandInServer server;
    private MlnContentSource source;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks for any free port; httpsPort() reports the one chosen.
        server = StandInServer.start(0, -1);
        final OkHttpClient client = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .addInterceptor(chain -> {
                    final Request request = chain.request();
                    // Only the port changes; scheme, host, path and query are kept.
                    return chain.proceed(request.newBuilder()
                            .url(request.url().newBuilder().port(server.httpsPort()).build())
                            .build());
                })
                .build();
        // As LoadAppDataUseCase builds it on a device with Play Services, hidden content off.
        source = new MlnContentSource(new OkNetwork(client), new CategoryConverter.Builder()
                .filterDead(true)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(false)
                .build());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ContentWarden load() {
        // createForApp emits one warden; single() blocks and rethrows a failure wrapped in a
        // RuntimeException.
        return ContentWarden.createForApp(source, "3126", ContentWarden.AppType.ANDROID).toBlocking().single();
    }

    @Test
    public void loadsStructureAndSettingsOfTheApp() {
        final ContentWarden warden = load();

        final List<String> categories = new ArrayList<>();
        for (Category category : warden.getCategories()) {
            categories.add(category.getId());
        }
        // The expected ids are the server's categories in order after the filters run.
        assertEquals(Arrays.asList("news", "photos", "video", "weather", "alerts", "more"), categories);
        assertEquals(3, warden.getCategories().get(0).getSubcategories().size());

        assertEquals("content.farm.test", warden.getSettingForKey("FEATURE_PAGE_DOMAIN").get());
        // STRING_AS_DOUBLE turns the setting's text into a double, compared within 1e-9.
        assertEquals(41.5868, warden.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).get(), 1e-9);
        // Object settings arrive as their JSON text.
        assertTrue(OkUtil.gson().fromJson(warden.getSettingForKey("CHANNEL_CONFIG").get(), JsonObject.class).has("wx"));
        // A value the mapper cannot read is absent, like a missing key.
        assertFalse(warden.getSettingForKey("FRONT_PAGE_STYLE", RxDataUtils.STRING_AS_INTEGER).isPresent());
        assertFalse(warden.getSettingForKey("NO_SUCH_KEY").isPresent());
    }

    @Test
    public void readsFeedsFromTheServerThenFromMemory() {
        final ContentWarden warden = load();
        // The first subcategory of news, whose feed the server lists as five articles.
        final Subcategory local = warden.getCategories().get(0).getSubcategories().get(0);

        final List<Article> articles = warden.getContent(local).toList().toBlocking().single();
        assertEquals(Arrays.asList("local-1001", "local-1002", "local-1003", "local-1004", "local-1005"), guids(articles));
        assertEquals("https://content.farm.test/images/photo-1.png", articles.get(0).getThumbnailImage());

        // When the current list equals the feed, nothing is emitted.
        assertTrue(warden.getContentIfNewer(local, articles).isEmpty().toBlocking().single());
        // subList(1, 4) keeps indexes 1 to 3, three articles; the list then differs from the feed,
        // so all five are emitted.
        assertEquals(5, warden.getContentIfNewer(local, articles.subList(1, 4)).count().toBlocking().single().intValue());

        // With the server stopped, a default read must come from memory and give the same guids.
        server.stop();
        assertEquals(guids(articles), guids(warden.getContent(local).toList().toBlocking().single()));
        try {
            // SOURCE_ONLY goes to the server; last() rethrows the failure with the IOException as
            // its cause.
            warden.getContent(local, ContentWarden.CachePolicy.SOURCE_ONLY).toBlocking().last();
            fail("SOURCE_ONLY must read the stopped server");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void unknownAppFailsTheLoad() {
        try {
            ContentWarden.createForApp(source, "9999", ContentWarden.AppType.ANDROID).toBlocking().single();
            fail("an app the server does not have must fail");
        } catch (RuntimeException expected) {
            // The cause's message is expected to start with the HTTP status, here 404.
            assertTrue(expected.getCause().getMessage().startsWith("HTTP 404"));
        }
    }

    private static List<String> guids(List<Article> articles) {
        final List<String> guids = new ArrayList<>();
        for (Article article : articles) {
            guids.add(article.getGuid());
        }
        return guids;
    }
}
