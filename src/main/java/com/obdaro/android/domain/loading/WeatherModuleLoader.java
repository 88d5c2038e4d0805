/*
 * Builds the weather module for app start-up as a deferred RxJava observable. `create` wraps a
 * loader instance in `Observable.defer` on the io scheduler, so `call` runs the whole load again
 * for each subscriber. `call` reads the weather service config and the "wx" channel config from
 * settings, failing fast when either is missing. It then combines the default channel parsed from
 * settings with an optional channel resolved from the device location into an
 * `ApplicationWeatherState`. From that state it builds a `WeatherModule` and wraps it in a
 * `LoadingResult` that hands the module to `AppLoadingActivity` when applied.
 */
package com.obdaro.android.domain.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.data.weather.ApplicationWeatherState;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherModuleLoader implements Func0<Observable<LoadingResult>> {

    /**
     * Identifies this loader in every `LoadingResult` it emits.
     */
    public static final String TAG = "WeatherModuleLoader";

    // Context stored with a weak reference
    private final WeakReference<Context> wAppContext;
    /**
     * Passed unchanged into each `ApplicationWeatherState` built by `call`.
     */
    private final SharedPreferences prefs;
    // Settings are read when the load runs, not when the loader is created
    private final SettingRetriever settings;
    /**
     * Must be non-null, since `getAppLocationWeatherChannel` reads its provider and coordinates;
     * its provider decides whether a geo lookup happens at all.
     */
    private final Location weatherLocation;

    /**
     * Only reachable through `create`, which always passes the application context rather than the
     * caller's context.
     */
    private WeatherModuleLoader(Context appContext, SharedPreferences prefs, SettingRetriever settings, Location weatherLocation) {
        wAppContext = new WeakReference<>(appContext);
        this.prefs = prefs;
        this.settings = settings;
        this.weatherLocation = weatherLocation;
    }

    /**
     * Creates a deferred weather module load which runs on the io scheduler when subscribed to.
     *
     * @param appContext any context, its application context is used
     * @param prefs SharedPreferences handed to the application weather state
     * @param currentSettings settings needed for constructing the basic channels
     * @param weatherLocation location of weather to be used for determining nearest channel
     * @return cold observable which will build the weather module when subscribed to
     */
    public static Observable<LoadingResult> create(final Context appContext, final SharedPreferences prefs,
                                                   final SettingRetriever currentSettings, final Location weatherLocation) {
        // Because of `defer`, no settings are read until subscription, and each subscription
        // repeats the full load; `subscribeOn(Schedulers.io())` keeps the JSON parsing and network
        // lookups off the subscribing thread.
        return Observable.defer(new WeatherModuleLoader(appContext.getApplicationContext(), prefs, currentSettings, weatherLocation))
                         .subscribeOn(Schedulers.io());
    }

    /**
     * Any `Preconditions` failure thrown here reaches subscribers as an `onError` through `defer`,
     * not as an exception at the `create` call site.
     */
    @Override public Observable<LoadingResult> call() {
        // Taken before any work, so the `LoadingResult` records when this load began.
        final long startMs = ElapsedTime.INSTANCE.getTime();
        Timber.d("Starting weather module update at %s", startMs);

        // Fails with a `NullPointerException` carrying this message if the weak reference was
        // cleared before subscription.
        final Context appContext = Preconditions.checkNotNull(wAppContext.get(),
                                                              "Unable to create wx with a null app context");
        final OkNetwork networkService = AppStateManager.networkService;
        // Parses the WEATHER_CONFIG_OBJECT setting from JSON into a `WeatherServiceConfig`;
        // `orNull` turns an absent setting into null, which the next check rejects with an
        // `IllegalStateException`.
        final WeatherServiceConfig weatherConfig = settings.getSettingForKey("WEATHER_CONFIG_OBJECT",
                                                                             OkUtil
                                                                                     .mapJsonFromString(
                                                                                             WeatherServiceConfig.class))
                                                           .orNull();

        Preconditions.checkState(weatherConfig != null,
                                 "Cannot proceed to start app with invalid weather configuration object");

        // Null when CHANNEL_CONFIG is absent or has no "wx" entry; either case stops the load at
        // the following check.
        final ChannelConfigData channelConfigData = getChannelConfigData();

        Preconditions.checkState(channelConfigData != null,
                                 "Cannot proceed to start app with invalid channel configuration object");


        // A single discovery instance serves three uses: default-channel extraction, the geo
        // lookup and the `WeatherModule` itself.
        final WeatherChannelDiscovery weatherChannelDiscovery = new WeatherChannelDiscovery(networkService,
                                                                                            channelConfigData
                                                                                                    .getDiscoverHost(),
                                                                                            channelConfigData
                                                                                                    .getIdLookupHost());

        // The DEFAULT_CHANNELS presence check runs now, during `call`, so a missing setting fails
        // before any channel observable is subscribed.
        final Observable<WeatherContentChannel> lazyDefaultChannel
                = getDefaultWeatherContentChannel(weatherChannelDiscovery);

        Preconditions.checkState(weatherConfig != null,
                                 "Cannot proceed to start app with invalid advanced wx configuration object");

        // Supplies the categories scanned below when weather relevance has to be decided from
        // content.
        final ContentRetriever content = AppStateManager.INSTANCE.getAppData().component2();

        // weather is relevant whenever push is enabled or the widget is shown;
        // otherwise it depends on the content having radar or weather subcategories
        final Optional<Boolean> hideWeatherWidget = settings.getSettingForKey("HIDE_WEATHER_WIDGET",
                                                                              RxDataUtils.STRING_AS_BOOLEAN);
        boolean weatherRelevant = true;
        // Example: with push disabled and HIDE_WEATHER_WIDGET absent, the categories are scanned
        // and relevance is true only if some subcategory is RADAR or WEATHER; with push disabled
        // and the setting present and false, the scan is skipped and relevance stays true.
        if (!channelConfigData.isPushEnabled()
                && (!hideWeatherWidget.isPresent() || hideWeatherWidget.get())) {
            weatherRelevant = Iterables.any(FluentIterable.from(content.getCategories())
                                                          .transformAndConcat(Categories.TO_SUBCATS),
                                            RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR,
                                                                                                      SubcategoryType.WEATHER)));
        }

        // A final copy is needed because the anonymous `Func1` below cannot capture the reassigned
        // `weatherRelevant`.
        final boolean hasWeatherContent = weatherRelevant;

        final WeatherService weatherService = new WeatherService(networkService, weatherConfig,
                                                           AppStateManager.INSTANCE.getAppId());

        // The location source emits exactly one value, so after it arrives each default-channel
        // emission produces one `ApplicationWeatherState`.
        return Observable.combineLatest(lazyDefaultChannel,
                                        getAppLocationWeatherChannel(weatherChannelDiscovery),
                                        new Func2<WeatherContentChannel, Optional<WeatherContentChannel>, ApplicationWeatherState>() {
                                            @Override
                                            public ApplicationWeatherState call(WeatherContentChannel defaultChannel, Optional<WeatherContentChannel> resolvedChannel) {
                                                // Turns a null default channel into an error, so
                                                // `ApplicationWeatherState` always receives a
                                                // non-null default.
                                                Preconditions.checkNotNull(defaultChannel,
                                                                           "Cannot have a null default channel");
                                                return new ApplicationWeatherState(prefs, resolvedChannel,
                                                                                   defaultChannel);
                                            }
                                        })
                         .flatMap(new Func1<ApplicationWeatherState, Observable<WeatherModule>>() {
                             @Override public Observable<WeatherModule> call(ApplicationWeatherState state) {
                                 // `flatMap` is needed because `WeatherModule.create` itself
                                 // returns an observable; push and content flags come from the
                                 // values computed above.
                                 return WeatherModule.create(weatherChannelDiscovery,
                                                             weatherService,
                                                             state,
                                                             channelConfigData.isPushEnabled(),
                                                             hasWeatherContent);
                             }
                         }).map(new Func1<WeatherModule, LoadingResult>() {
                    @Override public LoadingResult call(final WeatherModule weatherModule) {
                        // The applier postpones touching the activity until the loading result is
                        // applied, so the module reaches `AppLoadingActivity` only at that point.
                        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                            @Override public void applyLoadingResult(AppLoadingActivity activity) {
                                activity.applyWeatherModule(weatherModule);
                            }
                        });
                    }
                });
    }

    /**
     * Throws `IllegalStateException` when DEFAULT_CHANNELS is missing; otherwise the raw JSON
     * string is parsed by the discovery into channels.
     */
    private Observable<WeatherContentChannel> getDefaultWeatherContentChannel(WeatherChannelDiscovery weatherChannelDiscovery) {

        Optional<String> channelJsonString = settings.getSettingForKey("DEFAULT_CHANNELS");
        Preconditions.checkState(channelJsonString.isPresent(),"Settings file is missing default channel object");
        return weatherChannelDiscovery.extractChannelsFromDefaultsJson(channelJsonString.get());
    }

    /**
     * CHANNEL_CONFIG holds a JSON object mapping keys to `ChannelConfigData`, and only the "wx"
     * entry is read. The method returns null if the setting is absent or lacks that key.
     */
    private ChannelConfigData getChannelConfigData() {
        Optional<String> channelConfigJson = settings
                .getSettingForKey("CHANNEL_CONFIG");
        ChannelConfigData configData = null;
        if (channelConfigJson.isPresent()) {
            final Gson gson = OkUtil.gson();
            configData = gson.<Map<String, ChannelConfigData>>fromJson(channelConfigJson
                                                                               .get(),
                                                                       ChannelConfigData.MAP_TYPE)
                             .get("wx");
        }

        return configData;
    }

    private Observable<Optional<WeatherContentChannel>> getAppLocationWeatherChannel(WeatherChannelDiscovery weatherChannelDiscovery) {
        // The "MLN-SETTINGS" provider marks a location taken from settings, so no geo lookup is
        // made for it.
        if ("MLN-SETTINGS".equals(weatherLocation.getProvider())) {
            // don't resolve channel if the location comes from settings rather than detection
            Timber.i("Skipping resolved channel because there is no detected location");
            return Observable.just(Optional.<WeatherContentChannel>absent());
        } else {
            Timber.i("Attempting to resolve channel for current location");
            // Wraps the first channel from the coordinate lookup in an `Optional`, or emits
            // `absent` if the lookup completes empty; `first()` caps the result at one emission,
            // while lookup errors still propagate.
            return weatherChannelDiscovery
                    .lookupChannelByGeo(weatherLocation.getLatitude(), weatherLocation.getLongitude())
                    .map(new Func1<WeatherContentChannel, Optional<WeatherContentChannel>>() {
                        @Override
                        public Optional<WeatherContentChannel> call(WeatherContentChannel resolvedChannel) {
                            return Optional.of(resolvedChannel);
                        }
                    }).defaultIfEmpty(Optional.<WeatherContentChannel>absent())
                    .first();
        }
    }

}
