/*
 * Runs the splash-screen startup in three stages: load the app content, then the feature module
 * loaders, then the config loaders, and finally launch the app. Each stage starts from the
 * previous stage's success callback, so the stages always run in that order, while the loaders
 * inside one stage are merged and run concurrently. Every subscription goes into one shared
 * CompositeSubscription, which an error, clearLoadingSubscriptions or onCleared cancels. A Timber
 * tree records the log lines of the current attempt, and showLoadingError puts them into the
 * report it sends to the error screen.
 */
package com.obdaro.android.ui.splash.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.domain.LoadAppDataUseCase
import com.obdaro.android.domain.LoadComplianceUseCase
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase
import com.obdaro.android.domain.loading.AdModuleLoader
import com.obdaro.android.domain.loading.AdRequestLoader
import com.obdaro.android.domain.loading.AppThemeParser
import com.obdaro.android.domain.loading.ArticleTemplateLoader
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.domain.loading.PushModuleLoader
import com.obdaro.android.domain.loading.PushRegistoryLoader
import com.obdaro.android.domain.loading.StartSessionLoader
import com.obdaro.android.domain.loading.WeatherModuleLoader
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.settings.views.composables.model.mapper.DisplayAppearanceMapper
import com.obdaro.android.ui.splash.utils.AppLoadingLogHelper
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.warden.ContentWarden
import com.google.common.base.Optional
import com.google.common.base.Strings
import com.google.common.base.Throwables
import com.google.common.collect.ImmutableList
import com.newssynergy.farm.R
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import rx.Observable
import rx.SingleSubscriber
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * Holds the startup pipeline state across configuration changes, so loading continues while the
 * splash activity is recreated.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val loadDisplayAppearanceUseCase: LoadDisplayAppearanceUseCase,
    private val loadAppDataUseCase: LoadAppDataUseCase
): ViewModel() {
    /**
     * Timber tree that keeps this attempt's log lines; showLoadingError reads them back through
     * getTrace to build the error report.
     */
    private val appLoadingLogHelper = AppLoadingLogHelper()
    /**
     * Holds every subscription of the current attempt; it is null before startup and after an
     * error or clearLoadingSubscriptions.
     */
    private var loadingSubscriptions: CompositeSubscription? = null
    /**
     * Counts failed attempts in this ViewModel's lifetime and is passed to the error screen; it is
     * only ever incremented.
     */
    private var appErrorCount = 0

    override fun onCleared() {
        super.onCleared()
        // Unsubscribing the composite cancels any loader still running when the ViewModel is
        // discarded.
        loadingSubscriptions?.unsubscribe()
    }

    /**
     * Must be paired with stopTimberLogHelper; otherwise the tree stays planted globally and keeps
     * collecting log lines.
     */
    fun plantTimberLogHelper() {
        Timber.plant(appLoadingLogHelper)
    }

    fun stopTimberLogHelper() {
        Timber.uproot(appLoadingLogHelper)
    }

    /**
     * Unlike onCleared, this cancels the subscriptions but leaves the field null, so the next
     * startAppInitialization creates a fresh composite.
     */
    fun clearLoadingSubscriptions() {
        loadingSubscriptions?.clear()
        loadingSubscriptions = null
    }

    /**
     * Start the initialization process for the app by loading the app data
     * and then starting the module loaders.
     */
    fun startAppInitialization(activity: AppLoadingActivity) {
        // Cancels the subscriptions of a previous attempt, for example a retry from the error
        // screen, before a new pipeline starts.
        loadingSubscriptions?.clear()
        // Resetting the log helper and the elapsed-time counter makes a retry start its trace and
        // timings over instead of mixing in the earlier run.
        appLoadingLogHelper.clear()

        ElapsedTime.clearTime()
        log(ElapsedTime.getTime(), "Starting app initialization")

        // The local val shadows the field, so the add below targets this attempt's composite even
        // if an error has already nulled the field.
        val loadingSubscriptions = CompositeSubscription()
            .also { this.loadingSubscriptions = it }

        // toSingle makes the app-data load fail if it completes with no item or emits more than
        // one, which also ends on the error screen.
        val initSub = loadAppDataUseCase(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .toSingle()
            .subscribe(object : SingleSubscriber<ContentWarden>() {
                override fun onSuccess(warden: ContentWarden) {
                    // The order matters: content is stored first, then the warden is passed as the
                    // settings source for the tint, and then the module stage starts.
                    AppStateManager.setAppContent(activity, warden)
                    setLocalAppTint(activity, warden)
                    startAppModuleLoaders(activity, warden)
                }

                override fun onError(error: Throwable) {
                    showLoadingError(activity, "startAppInitialization", error)
                }
            })

        (loadingSubscriptions ?: return).add(initSub)
    }

    /**
     * Starts the loading task for the moduleLoaders which includes
     * initializing all the modules for the app which provide
     * modularized functionality.
     *
     * These Modules include
     *
     *  * [WeatherModuleLoader]
     *  * [PushModuleLoader]
     *  * [AdModuleLoader]
     */
    fun startAppModuleLoaders(activity: AppLoadingActivity, warden: ContentWarden) {
        // Night mode and every loader below read the settings saved in AppStateManager during the
        // first stage.
        val context: Context = activity

        val prefs = AppStateManager.getSharedPreferences(context)
        val settings = AppStateManager.getAppData().settings

        // The display appearance is applied before any loader runs; setDefaultNightMode applies
        // process-wide.
        loadUserSettings(context)

        val moduleLoaders: ImmutableList.Builder<Observable<out LoadingResult>> = ImmutableList.builder()

        // Location and weather form one chain: the detected or default location is stored for the
        // config stage's ad request and then passed to the weather loader.
        getLocation(activity, settings)
            .doOnNext {
                log(ElapsedTime.getTime(), "Received Location and setting on MobileLocalNews")
                AppStateManager.setDetectedLocation(it)
            }
            .flatMap {
                WeatherModuleLoader.create(
                    activity,
                    prefs,
                    settings,
                    it
                )
            }
            .let { moduleLoaders.add(it) }

        moduleLoaders.add(PushModuleLoader.create(context, settings, warden))
        moduleLoaders.add(AdModuleLoader.loader(context, settings))
        moduleLoaders.add(HomeScreenModule.Loader.load(settings))
        moduleLoaders.add(
            LoadComplianceUseCase.load(
                settings,
                Persistence.hasShownCcpa(prefs),
                MLNSession.getExistingInstance(context).privacyManager.useExternProvider
            )
        )

        log(ElapsedTime.getTime(), "Starting app module loaders")

        // merge subscribes all five loaders at once; onCompleted fires only after every one
        // completes, and the first error cancels the rest.
        val moduleLoaderSubscription = Observable.merge(moduleLoaders.build())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<LoadingResult?>() {
                // Only full success of this stage starts the config stage.
                override fun onCompleted() {
                    log(ElapsedTime.getTime(), "Finished app module loaders")
                    startConfigLoaders(activity)
                }

                override fun onError(e: Throwable) {
                    // If the error screen itself cannot be shown, the activity is closed so the
                    // splash screen is not left hanging.
                    try {
                        showLoadingError(activity, "AppModuleLoaders", e)
                    } catch (showErrorFailure: Throwable) {
                        // If showing the error fails, just finish
                        Timber.e(showErrorFailure, "Failed to show loading error due")
                        activity.finish()
                    }
                }

                override fun onNext(loadingResult: LoadingResult?) {
                    // Null emissions are skipped; each real result applies its data to the
                    // activity on the main thread and logs its completion.
                    loadingResult ?: return
                    loadingResult.applyResult(activity)
                    logLoadingResult(loadingResult)
                }
            })

        // Requires the composite from startAppInitialization to still be present; showLoadingError
        // and clearLoadingSubscriptions set the field to null.
        loadingSubscriptions!!.add(moduleLoaderSubscription)
    }

    fun showLoadingError(activity: AppLoadingActivity, action: String, throwable: Throwable) {
        // Clearing first cancels every other loader still running, so no further results are
        // applied after a failure.
        loadingSubscriptions?.let {
            it.clear()
            loadingSubscriptions = null
        }

        appErrorCount++

        val stackTraceTitle = "Action %s failed with message: %s\n\n"
        // A null or empty message falls back to the throwable's toString, such as the exception
        // class name, so the report never shows a blank reason.
        val error = throwable.message.let {
            if (Strings.isNullOrEmpty(it)) {
                throwable.toString()
            } else it
        }
        // For example, action "ConfigLoaders" with message "timeout" gives "Action ConfigLoaders
        // failed with message: timeout" followed by a blank line.
        val stackTraceBuilder = StringBuilder(String.format(stackTraceTitle, action, error))

        stackTraceBuilder.append("Log: \n")

        // Each line captured by the log helper during this attempt goes in order, one per line,
        // between the title and the stack trace.
        for (e in appLoadingLogHelper.getTrace()) {
            stackTraceBuilder.append(e)
            stackTraceBuilder.append("\n")
        }

        stackTraceBuilder.append("\n\nException:  \n")
        stackTraceBuilder.append(Throwables.getStackTraceAsString(throwable))

        activity.navigateToErrorScreen(stackTraceBuilder, appErrorCount)

        Timber.e(throwable, "%s failed with the exception", action)
    }

    /**
     * Starts the loading process for the Config Loaders which includes
     *
     *  * [StartSessionLoader]
     *  * [ArticleTemplateLoader]
     *  * [PushRegistoryLoader]
     *  * [RadarProvider.Loader]
     *  * [AdRequestLoader]
     */
    fun startConfigLoaders(activity: AppLoadingActivity) {
        // Runs from the module stage's onCompleted, so it reads the weather, push and ad modules
        // from ModuleManager after that stage has finished.
        val context: Context = activity
        val networkService = AppStateManager.getNetworkService()
        val sharedPrefs = AppStateManager.getSharedPreferences(context)
        val settings = AppStateManager.getAppData().settings
        val content = AppStateManager.getAppData().content
        val moduleManager = ModuleManager

        val weatherModule = moduleManager.weatherModule
        val pushModule = moduleManager.pushModule
        val adModule = moduleManager.adModule

        val loaders: ImmutableList.Builder<Observable<out LoadingResult>> = ImmutableList.builder()

        loaders.add(StartSessionLoader.create(context))

        // The cast throws if the weather module holds another state type; it runs synchronously,
        // outside the Rx chain.
        val weatherState = weatherModule.state as CurrentWeatherState
        val weatherManager = pushModule.pushManager.weatherManager
        val userChannelId = weatherState.userActivatedChannelId
        // If the user picked a channel that the push weather manager does not track, the state
        // switches back to the channel resolved from location.
        if (userChannelId.isPresent
            && !weatherManager.isTrackingChannel(userChannelId.get())
        ) {
            Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel")
            weatherState.activateResolvedLocationChannel()
        }

        loaders.add(ArticleTemplateLoader.loadArticle(networkService, settings, content))
        loaders.add(PushRegistoryLoader.create(context, sharedPrefs, settings))
        loaders.add(RadarProvider.Loader.loadProvider(networkService, settings, weatherModule))
        // Uses the location stored during the module stage, which is either the detected location
        // or the default built from settings.
        loaders.add(
            AdRequestLoader.create(context, AppStateManager.getDetectedLocation(), adModule)
        )

        val loadingResults = loaders.build()

        // With the five loaders added above, this logs "Starting 5 application loaders".
        log(ElapsedTime.getTime(), String.format(
            Locale.US, "Starting %d application loaders",
            loadingResults.size)
        )

        // subscribeOn moves the subscription to the io scheduler, and observeOn brings the results
        // back to the main thread, where applyResult touches the activity.
        val loaderSuncriptions =
            Observable.merge(loadingResults)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<LoadingResult?>() {
                    // Launching happens only after all config loaders complete without error.
                    override fun onCompleted() {
                        setLoadingActivityComplete(activity)
                    }

                    override fun onError(e: Throwable) {
                        showLoadingError(activity, "ConfigLoaders", e)
                    }

                    override fun onNext(loadingResult: LoadingResult?) {
                        loadingResult ?: return

                        loadingResult.applyResult(activity)
                        logLoadingResult(loadingResult)
                    }
                })

        loadingSubscriptions!!.add(loaderSuncriptions)
    }

    /**
     * Flag that the [AppLoadingActivity] has completed the loading process
     * for the app and launch the app.
     */
    private fun setLoadingActivityComplete(activity: AppLoadingActivity) {
        // The flag is set before launchApp, so code started by the launch sees loading as
        // complete.
        AppStateManager.setLoadingComplete(true)

        // Start the main app
        activity.launchApp()
    }

    private fun logLoadingResult(loadingResult: LoadingResult) {
        val time = ElapsedTime.getTime()
        // The result builds its own completion message from the current elapsed time.
        val completionMessage = loadingResult.getCompletionMessage(time)
        log(time, completionMessage)
    }

    /**
     * Logs the message into the loading log with a prefix for tagging time tracker logs
     *
     * @param timeMS  the timestamp of the log in elapsed mills
     * @param message the message that describes the log's purpose
     */
    private fun log(timeMS: Long, message: String) {
        // %5d right-aligns the time in five columns, so 42 ms logs as "[t+   42 ms]".
        Timber.i("Time Tracker: [t+%5d ms] %s", timeMS, message)
    }

    /**
     * Calculates the [AppThemeTinter] for the app from the settings, the primary color
     * resource and the debug overrides, and saves the instance on the app via the
     * [AppStateManager].
     *
     * @param context on which to extract shared preferences.
     * @param settings the settings from which the theme is parsed.
     */
    fun setLocalAppTint(context: Context, settings: SettingRetriever) {
        // The theme comes from the settings, the colorPrimary resource, the build's inversion
        // default and any debug color or tint overrides stored in preferences.
        val prefs = AppStateManager.getSharedPreferences(context)
        val invertDefault = BuildConfig.APP_TINT_INVERTED
        val debugTintOverride = Persistence.getDebugTintOverride(prefs)
        val debugColorOverride = Persistence.getDebugColorOverride(prefs)
        val primaryColor = ContextCompat.getColor(context, R.color.colorPrimary)
        val tinter = AppThemeParser.fromSettings(
            settings,
            primaryColor,
            debugColorOverride,
            invertDefault,
            debugTintOverride)
        AppStateManager.setAppThemeTinter(tinter)
    }

    private fun loadUserSettings(context: Context) {
        // Maps the stored appearance choice to an AppCompatDelegate night-mode constant and
        // applies it.
        val type = loadDisplayAppearanceUseCase(context)
        val mappedValue =
            DisplayAppearanceMapper.mapDisplayAppearanceTypeToSystemValue(
                type
            )
        AppCompatDelegate.setDefaultNightMode(mappedValue)
    }

    /**
     * Creates a default location for the apps explicit usage based on the settings
     *
     *
     * If latitude and longitude settings aren't found, then [BuildConfig] default lat
     * and lng will be used
     *
     * @param settingsLatitude optional latitude for default location
     * @param settingsLongitude optional longitude for default location
     * @return default merged location
     */
    private fun createDefaultLocation(
        settingsLatitude: Optional<Double>,
        settingsLongitude: Optional<Double>
    ): Location {
        val location = Location("MLN-SETTINGS")
        // Each coordinate falls back on its own: settings with a latitude but no longitude give
        // the settings latitude with the BuildConfig default longitude.
        location.latitude = settingsLatitude.or(BuildConfig.DEFAULT_LATITUDE)
        location.longitude = settingsLongitude.or(BuildConfig.DEFAULT_LONGITUDE)
        location.altitude = 0.0
        location.accuracy = 0f
        location.bearing = 0f
        location.speed = 0f
        // The current time marks the location as fresh, and all other motion fields are zero.
        location.time = System.currentTimeMillis()
        return location
    }

    /**
     * Attempt to detect location of the application giving up after 5 seconds.
     * We are going to choose a default location if we fail to detect the location.
     *
     */
    private fun getLocation(
        activity: Activity,
        settings: SettingRetriever
    ): Observable<Location> {
        // Both keys are read as doubles; the !! below requires getSettingForKey to return a
        // non-null Optional even when the key is absent.
        val settingsLatitude = settings
            .getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE)
        val settingsLongitude = settings
            .getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE)

        // The default location is built first and serves both as the result without permission and
        // as the fallback on error.
        var detectedLocationObservable: Observable<Location> = Observable.just(
            createDefaultLocation(settingsLatitude!!, settingsLongitude!!)
        )

        val context: Context = activity
        val isFineLocationPermitted = ActivityCompat.checkSelfPermission(
            context, "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED

        val isCoarseLocationPermitted = ActivityCompat.checkSelfPermission(
            context, "android.permission.ACCESS_COARSE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED

        // Either fine or coarse permission is enough to try detecting the location.
        if (isFineLocationPermitted || isCoarseLocationPermitted) {
            Timber.d("Attempting to detect location for app")

            // The service is asked for a location with a 5-second limit; if its stream errors, the
            // default-location observable takes its place, so the weather chain still gets a
            // location.
            detectedLocationObservable =
                ObservableLocationService(context)
                    .getLocation(5, TimeUnit.SECONDS)
                    .onErrorResumeNext(detectedLocationObservable)
        } else {
            Timber.d("Using default location because we don't have permission")
        }

        return detectedLocationObservable
    }
}
