package com.obdaro.android.mln.session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.obdaro.android.data.privacymanager.PrivacyManager;
import com.obdaro.android.domain.GetPrivacyManagerUseCase;
import com.obdaro.android.mln.session.chartbeat.ChartbeatAnalyticRecorder;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.support.mg2.ConfigData;
import com.obdaro.paywall.support.mg2.Mg2Config;
import com.obdaro.paywall.support.mg2.ReaderAppConfig;
import com.obdaro.paywall.support.recurly.RecurlyConfig;
import com.obdaro.paywall.support.recurly.RecurlyConfigData;
import com.obdaro.paywall.support.vx.PianoVxConfig;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZonedDateTime;

import java.io.File;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * One visit of the user, from the app's loading until it has been idle for longer than
 * {@link #SESSION_TIMEOUT} (the same ten minutes Firebase Analytics uses). Everything the user
 * does is recorded on the current session, which hands the events to its recorders (comScore, and
 * Chartbeat when the app's settings name an account) and logs them, so they also become Sentry breadcrumbs.
 */
public class MLNSession {
    static final Duration SESSION_TIMEOUT = Duration.ofMinutes(10);

    private static final String PREFS_DEBUG_MODE = "MLNSession.DEBUG_MODE";

    private static MLNSession current;

    private final Context context;
    private final String sessionId = UUID.randomUUID().toString();
    private final Clock clock;
    private final Instant start;
    private Instant lastActivity;
    private final EventFactory eventFactory;
    private final List<BaseEventRecorder> recorders;
    private PrivacyManager privacyManager;
    /**
     * Set only for an app that sells subscriptions behind a paywall (the PAYWALL_CONFIG_OBJECT
     * setting); without one, article checks are skipped.
     */
    @Nullable
    private Paywall paywall;

    /**
     * The PAYWALL_CONFIG_OBJECT setting: the sign-in service ("mg2", "subscribeauth0" for MG2
     * behind Auth0, "pianovx" or "recurly"), how many articles a period of how many days lets a
     * reader open, the service's own settings and the optional reader-app landing page.
     */
    private static class PaywallSetting {
        private String service;
        private int meterLimit;
        private int meterPeriodDays;
        private JsonObject data;
        private ReaderAppConfig readerApp;
    }

    /**
     * The current session; a new one starts when there is none yet or the current one has ended.
     */
    public static synchronized MLNSession getExistingInstance(Context context) {
        if (current == null || current.hasEnded()) {
            return getNewInstance(context);
        }
        return current;
    }

    /**
     * Ends the current session, if any, and starts a new one.
     */
    public static synchronized MLNSession getNewInstance(Context context) {
        final Application app = (Application) context.getApplicationContext();
        if (current != null) {
            current.end(app);
        }
        final Optional<SettingRetriever> settings = loadedSettings();
        current = new MLNSession(app, createRecorders(app, settings));
        current.paywall = createPaywall(app, settings);
        for (BaseEventRecorder recorder : current.recorders) {
            app.registerActivityLifecycleCallbacks(recorder);
        }
        Timber.i("Started session %s", current.sessionId);
        return current;
    }

    /**
     * Tags crash reports with the app and session; run once the app's content is loaded.
     */
    public static void configureSentry(Context context) {
        SentryManager.INSTANCE.configure(AppStateManager.INSTANCE.getAppId(), getExistingInstance(context).getSessionId());
    }

    private MLNSession(Context context, List<BaseEventRecorder> recorders) {
        this.context = context;
        this.clock = AppStateManager.INSTANCE.getClock();
        this.start = clock.instant();
        this.lastActivity = start;
        this.eventFactory = new EventFactory(clock);
        this.recorders = recorders;
    }

    public void recordEvent(Event event) {
        lastActivity = clock.instant();
        Timber.i("Session event %s", event);
        for (BaseEventRecorder recorder : recorders) {
            recorder.onEvent(event);
        }
    }

    public EventFactory getEventFactory() {
        return eventFactory;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Clock getClock() {
        return clock;
    }

    public ZonedDateTime getStartDate() {
        return ZonedDateTime.ofInstant(start, clock.getZone());
    }

    /**
     * When the session ends if nothing more is recorded.
     */
    public ZonedDateTime getEndDate() {
        return ZonedDateTime.ofInstant(lastActivity.plus(SESSION_TIMEOUT), clock.getZone());
    }

    /**
     * Debug mode is a developer setting and outlives the session.
     */
    public boolean inDebugMode() {
        return prefs().getBoolean(PREFS_DEBUG_MODE, false);
    }

    public void setDebugMode(boolean debugMode) {
        prefs().edit().putBoolean(PREFS_DEBUG_MODE, debugMode).apply();
    }

    /**
     * Made on first use, which has to follow the loading of the app's content.
     */
    public synchronized PrivacyManager getPrivacyManager() {
        if (privacyManager == null) {
            final ContentWarden warden = (ContentWarden) AppStateManager.INSTANCE.getAppData().getContent();
            privacyManager = GetPrivacyManagerUseCase.INSTANCE.init(context, warden, false);
        }
        return privacyManager;
    }

    @Nullable
    public Paywall getPaywall() {
        return paywall;
    }

    private boolean hasEnded() {
        return clock.instant().isAfter(lastActivity.plus(SESSION_TIMEOUT));
    }

    private void end(Application app) {
        for (BaseEventRecorder recorder : recorders) {
            app.unregisterActivityLifecycleCallbacks(recorder);
        }
        Timber.i("Ended session %s", sessionId);
    }

    private SharedPreferences prefs() {
        return AppStateManager.INSTANCE.getSharedPreferences(context);
    }

    /**
     * comScore always follows video playback; Chartbeat counts the views of the site named by
     * FULL_SITE_URL for the account in CHARTBEAT_ACCOUNT_ID, and without both there is no Chartbeat
     * recorder.
     */
    private static List<BaseEventRecorder> createRecorders(Context context, Optional<SettingRetriever> settings) {
        final ImmutableList.Builder<BaseEventRecorder> recorders = ImmutableList.builder();
        recorders.add(ComscoreEventRecorder.INSTANCE);
        if (settings.isPresent()) {
            final Optional<String> accountId = settings.get().getSettingForKey("CHARTBEAT_ACCOUNT_ID");
            final Optional<String> siteUrl = settings.get().getSettingForKey("FULL_SITE_URL");
            final String domain = siteUrl.isPresent() ? Uri.parse(siteUrl.get()).getHost() : null;
            if (accountId.isPresent() && domain != null) {
                recorders.add(new ChartbeatAnalyticRecorder(context, accountId.get(), domain));
            }
        }
        return recorders.build();
    }

    /**
     * Builds the sign-in service, which may block on the network; the session the loading starts
     * is made off the main thread. The tester override OFF leaves the paywall out.
     */
    @Nullable
    private static Paywall createPaywall(Context context, Optional<SettingRetriever> settings) {
        if (!settings.isPresent() || AdvancedSettingsFragment.getPaywallOverride(AppStateManager.INSTANCE.getSharedPreferences(context))
                == AdvancedSettingsFragment.PaywallOverride.OFF) {
            return null;
        }
        final Optional<PaywallSetting> setting = settings.get().getSettingForKey("PAYWALL_CONFIG_OBJECT",
                json -> Utils.gson().fromJson(json, PaywallSetting.class));
        if (!setting.isPresent()) {
            return null;
        }
        final PaywallSetting config = setting.get();
        final MeterPolicy policy = new MeterPolicy(config.meterLimit, Duration.ofDays(config.meterPeriodDays));
        final PaywallConfig paywallConfig;
        if (Mg2Config.SERVICE_NAME.equals(config.service) || Mg2Config.AUTH_SERVICE_NAME.equals(config.service)) {
            paywallConfig = Mg2Config.builder()
                    .useAuth0(Mg2Config.AUTH_SERVICE_NAME.equals(config.service))
                    .data(Utils.gson().fromJson(config.data, ConfigData.class))
                    .policy(policy)
                    .readerApp(config.readerApp)
                    .build();
        } else if (PianoVxConfig.SERVICE_NAME.equals(config.service)) {
            paywallConfig = PianoVxConfig.builder()
                    .data(Utils.gson().fromJson(config.data, com.obdaro.paywall.support.vx.ConfigData.class))
                    .policy(policy)
                    .readerApp(config.readerApp)
                    .build();
        } else if (RecurlyConfig.SERVICE_NAME.equals(config.service)) {
            paywallConfig = RecurlyConfig.builder()
                    .data(Utils.gson().fromJson(config.data, RecurlyConfigData.class))
                    .policy(policy)
                    .build();
        } else {
            Timber.w("No paywall for the unknown sign-in service %s", config.service);
            return null;
        }
        return new FailSafePaywall(paywallConfig, new File(context.getFilesDir(), "paywall"), AppStateManager.INSTANCE.getClock(),
                AppStateManager.INSTANCE.getHttpClient());
    }

    /**
     * The app's settings once its content is loaded; the first session of the process starts
     * before that.
     */
    private static Optional<SettingRetriever> loadedSettings() {
        try {
            return Optional.of(AppStateManager.INSTANCE.getAppData().getSettings());
        } catch (NullPointerException notLoadedYet) {
            return Optional.absent();
        }
    }
}
