package com.obdaro.paywall.support.mg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.internal.Utils;
import com.newssynergy.farm.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Basic paywall login (J21) against the stand-in MG2 subscriber server, whose data file holds the
 * readers; a reader is entitled only once the test has made it so.
 */
public class Mg2ServiceStandInTest {

    /**
     * Fixed start time; later checks shift it by whole days, so expiry does not depend on the real
     * clock.
     */
    private static final Instant NOW = Instant.parse("2026-03-02T08:00:00Z");

    /**
     * A fresh folder per test, so a login saved in one test is never seen by another, while
     * services made within one test share it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private StandInServer server;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(0, -1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Mg2Service service(String apiKey, Instant now) {
        String base = "https://content.farm.test:" + server.httpsPort() + "/paywall/mg2/";
        JsonObject json = new JsonObject();
        json.addProperty("authenticateUrl", base + "authenticate");
        json.addProperty("authorizeUrl", base + "authorize");
        json.addProperty("authToken", apiKey);
        json.addProperty("sourceSystem", "app");
        json.addProperty("mediaGroup", "farm");
        json.addProperty("clientCode", "farm");
        json.addProperty("paperCode", "farm");
        json.addProperty("entitlementCode", "FARM-DIGITAL");
        // Seven days: with the login made at NOW, the test expects the user to be present at NOW
        // plus 6 days and absent at exactly NOW plus 7.
        json.addProperty("loginValidDurationDays", 7);
        ConfigData data = Utils.gson().fromJson(json, ConfigData.class);
        return new Mg2Service(data, storage.getRoot(), Clock.fixed(now, ZoneOffset.UTC), client, false, null);
    }

    @Test
    public void entitledSubscriberIsAuthorizedUntilTheLoginExpires() {
        server.entitle("reader@farm.test", "FARM-DIGITAL");
        Mg2Service service = service("Basic stand-in-mg2-key", NOW);
        PaywallAuthorization authorization = service.authorize("reader@farm.test", "harvest-2026");

        assertEquals(PaywallAuthorization.Status.AUTHORIZED, authorization.getStatus());
        assertEquals("CR-1001", service.getAuthorizedUser().get().getId());
        assertEquals("CR-1001", service("Basic stand-in-mg2-key", NOW.plus(Duration.ofDays(6))).getAuthorizedUser().get().getId());
        assertFalse(service("Basic stand-in-mg2-key", NOW.plus(Duration.ofDays(7))).getAuthorizedUser().isPresent());
    }

    @Test
    public void wrongPasswordMissingEntitlementOrApiKeyIsUnauthorized() {
        Mg2Service service = service("Basic stand-in-mg2-key", NOW);
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, service.authorize("reader@farm.test", "wrong").getStatus());
        // a reader without the entitlement
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, service.authorize("reader@farm.test", "harvest-2026").getStatus());
        // Neither failed attempt may leave a user behind in storage.
        assertFalse(service.getAuthorizedUser().isPresent());

        server.entitle("reader@farm.test", "FARM-DIGITAL");
        // Password and entitlement are now right, so only the wrong key can cause the refusal.
        Mg2Service keyless = service("Basic guessed-key", NOW);
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, keyless.authorize("reader@farm.test", "harvest-2026").getStatus());
        assertFalse(keyless.getAuthorizedUser().isPresent());
    }
}
