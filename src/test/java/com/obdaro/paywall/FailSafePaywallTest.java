/*
 * Checks article metering in FailSafePaywall: readers without access get two distinct free
 * articles per 30-day period. The paywall helper builds a new paywall over the same temporary
 * storage with a fixed clock, so a second call acts as a restart at a later time and must find the
 * saved count. The signedIn field, read by the anonymous auth service, decides whether the reader
 * is authorized. A shared assertion checks each response's result, count and limit.
 */
package com.obdaro.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.support.mg2.User;
import com.google.common.base.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * Article metering (J20): two free articles per 30 days for readers without access.
 */
public class FailSafePaywallTest {

    /**
     * Every time in the tests is this instant plus whole days.
     */
    private static final Instant START = Instant.parse("2026-03-02T08:00:00Z");

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Read by the auth service on each getAuthorizedUser call; logout clears it.
     */
    private boolean signedIn;

    private FailSafePaywall paywall(Instant now) {
        // The instance initializer sets the inherited policy field: a limit of 2 per 30 days.
        PaywallConfig config = new PaywallConfig() {
            {
                policy = new MeterPolicy(2, Duration.ofDays(30));
            }

            @Override
            public String getService() {
                return "test";
            }

            @Override
            public AuthenticationService createAuthService(File userDir, Clock clock, OkHttpClient client) {
                return new AuthenticationService() {
                    @Override
                    public ProcessType getType() {
                        return ProcessType.BASIC;
                    }

                    @Override
                    public Optional<PaywallUser> getAuthorizedUser() {
                        // Signed in gives a user built with a true result; otherwise absent.
                        return signedIn
                                ? Optional.<PaywallUser>of(User.newBuilder().result(true, "CR-1").build())
                                : Optional.<PaywallUser>absent();
                    }

                    @Override
                    public void logout() {
                        signedIn = false;
                    }
                };
            }
        };
        // All paywalls in a test share the storage root, which is how the meter count survives a
        // restart.
        return new FailSafePaywall(config, storage.getRoot(), Clock.fixed(now, ZoneOffset.UTC), null);
    }

    @Test
    public void meterCountsDifferentArticlesUpToTheLimitAcrossRestarts() {
        FailSafePaywall paywall = paywall(START);
        // First read of a counts (1); reading a again is allowed without counting; b makes 2; c is
        // then denied and the count stays 2.
        assertRequest(paywall, "a", PaywallResponse.Result.ALLOWED_BY_METER, 1);
        assertRequest(paywall, "a", PaywallResponse.Result.ALLOWED, 1);
        assertRequest(paywall, "b", PaywallResponse.Result.ALLOWED_BY_METER, 2);
        assertRequest(paywall, "c", PaywallResponse.Result.DENIED_BY_METER, 2);
        // The reset falls one 30-day period after the first counted read.
        assertEquals(START.plus(Duration.ofDays(30)), paywall.getStatus().getMeterStatus().getReset());

        // At day 29 the period is still open: the saved count of 2 is read back, c stays denied
        // and b, already read, is allowed.
        FailSafePaywall restarted = paywall(START.plus(Duration.ofDays(29)));
        assertRequest(restarted, "c", PaywallResponse.Result.DENIED_BY_METER, 2);
        assertRequest(restarted, "b", PaywallResponse.Result.ALLOWED, 2);
    }

    @Test
    public void meterStartsOverWhenItsPeriodEnds() {
        FailSafePaywall paywall = paywall(START);
        paywall.requestItemAccess("a");
        paywall.requestItemAccess("b");

        // At exactly day 30 the old period has ended, so c opens a new one with count 1 and a
        // reset 30 days later.
        Instant later = START.plus(Duration.ofDays(30));
        FailSafePaywall nextPeriod = paywall(later);
        assertRequest(nextPeriod, "c", PaywallResponse.Result.ALLOWED_BY_METER, 1);
        assertEquals(later.plus(Duration.ofDays(30)), nextPeriod.getStatus().getMeterStatus().getReset());
    }

    @Test
    public void authorizedReaderIsNotMetered() {
        signedIn = true;
        FailSafePaywall paywall = paywall(START);
        assertTrue(paywall.getStatus().isUserAuthorized());
        // An authorized reader's reads are allowed and never counted, so the count stays 0.
        assertRequest(paywall, "a", PaywallResponse.Result.ALLOWED, 0);
        assertRequest(paywall, "b", PaywallResponse.Result.ALLOWED, 0);
        assertRequest(paywall, "c", PaywallResponse.Result.ALLOWED, 0);
    }

    @Test
    public void failThroughModeTurnsThePaywallOff() {
        FailSafePaywall paywall = paywall(START);
        paywall.requestItemAccess("a");
        paywall.requestItemAccess("b");
        assertTrue(paywall.getStatus().isPaywallEnabled());

        // After fail-through the paywall reports itself off, and c is allowed though the limit is
        // reached, leaving the count at 2.
        paywall.triggerFailThroughMode();
        assertFalse(paywall.getStatus().isPaywallEnabled());
        assertRequest(paywall, "c", PaywallResponse.Result.ALLOWED, 2);
    }

    /**
     * Also checks that every response reports the policy limit of 2.
     */
    private static void assertRequest(Paywall paywall, String id, PaywallResponse.Result result, int count) {
        PaywallResponse response = paywall.requestItemAccess(id);
        assertEquals(result, response.getRequestResult());
        assertEquals(count, response.getMeterStatus().getCount());
        assertEquals(2, response.getMeterStatus().getLimit());
    }
}
