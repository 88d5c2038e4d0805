package com.obdaro.paywall.meter;

import com.obdaro.paywall.PaywallResponse;
import com.obdaro.paywall.internal.Utils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.threeten.bp.Clock;
import org.threeten.bp.Instant;

import timber.log.Timber;

/**
 * Counts the different articles opened in a metering period, kept in a file so the count
 * survives restarts. A period starts with the first article counted and lasts the policy's
 * period; after it the count starts over.
 */
public class Meter {
    private static final String METER_FILE = "paywall_meter.json";

    private static class State {
        private Long periodStart;
        private Set<String> items = new LinkedHashSet<>();
    }

    private final MeterPolicy policy;
    private final File file;
    private final Clock clock;
    private State state;

    public Meter(MeterPolicy policy, File storage, Clock clock) {
        this.policy = policy;
        this.file = new File(storage, METER_FILE);
        this.clock = clock;
        this.state = load();
    }

    /**
     * An article already counted this period is allowed again without counting; a new one is
     * counted while the count is under the limit and refused once it has reached it.
     */
    public synchronized PaywallResponse.Result request(String id) {
        startOverIfReset();
        if (state.items.contains(id)) {
            return PaywallResponse.Result.ALLOWED;
        }
        if (state.items.size() >= policy.getLimit()) {
            return PaywallResponse.Result.DENIED_BY_METER;
        }
        if (state.periodStart == null) {
            state.periodStart = clock.millis();
        }
        state.items.add(id);
        save();
        return PaywallResponse.Result.ALLOWED_BY_METER;
    }

    public synchronized MeterStatus getStatus() {
        startOverIfReset();
        long start = state.periodStart == null ? clock.millis() : state.periodStart;
        Instant reset = Instant.ofEpochMilli(start).plus(policy.getPeriod());
        return new MeterStatus(state.items.size(), policy.getLimit(), reset);
    }

    private void startOverIfReset() {
        if (state.periodStart != null
                && !clock.instant().isBefore(Instant.ofEpochMilli(state.periodStart).plus(policy.getPeriod()))) {
            state = new State();
            save();
        }
    }

    private State load() {
        if (file.exists()) {
            try {
                State loaded = Utils.gson().fromJson(Files.asCharSource(file, StandardCharsets.UTF_8).read(), State.class);
                if (loaded != null && loaded.items != null) {
                    return loaded;
                }
            } catch (IOException | RuntimeException e) {
                Timber.w(e, "Unable to read paywall meter, starting over");
            }
        }
        return new State();
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            Files.asCharSink(file, StandardCharsets.UTF_8).write(Utils.gson().toJson(state));
        } catch (IOException e) {
            Timber.e(e, "Unable to store paywall meter");
        }
    }
}
