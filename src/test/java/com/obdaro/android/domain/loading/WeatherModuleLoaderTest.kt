package com.obdaro.android.domain.loading

import android.app.Application
import android.location.Location
import com.google.common.base.Optional
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.domain.LoadAppDataUseCase
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rx.functions.Func1

/** Issue 6: the weather module is built from app 3126's served settings, and fails without any of its three. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherModuleLoaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start(0, 0)
    private lateinit var warden: ContentWarden

    /** Detected near Ames, so the served discovery host is asked for the nearest channel. */
    private val detected = Location("gps").apply { latitude = 42.03; longitude = -93.63 }

    @Before
    fun loadApp() {
        AppStateManager.init(app)
        // Every https host of the settings is the stand-in, reached over its plain port.
        AppStateManager.networkService = OkNetwork(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("localhost").port(server.httpPort()).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }).build())
        // Blocks on the data load so the warden's settings exist before any test builds the
        // module.
        warden = LoadAppDataUseCase()(app).toBlocking().single()
        AppStateManager.setAppContent(app, warden)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Between tests only the settings source changes; the location and preferences stay the same.
     */
    private fun load(settings: SettingRetriever) = WeatherModuleLoader
        .create(app, AppStateManager.getSharedPreferences(app), settings, detected).toBlocking().single()

    /**
     * Both lookup forms hide the key, so the key reads as absent whether the raw value or a mapped
     * value is requested.
     */
    private fun without(key: String) = object : SettingRetriever {
        override fun getSettingForKey(k: String): Optional<String> =
            if (k == key) Optional.absent() else warden.getSettingForKey(k)
        override fun <T : Any> getSettingForKey(k: String, mapper: Func1<String, T>): Optional<T> =
            if (k == key) Optional.absent() else warden.getSettingForKey(k, mapper)
    }

    /**
     * The AssertionError thrown on success is not an IllegalStateException, so the catch does not
     * swallow it. Any other exception type also escapes and fails the test.
     */
    private fun failureOf(settings: SettingRetriever): String =
        try {
            load(settings)
            throw AssertionError("the load must fail")
        } catch (e: IllegalStateException) {
            e.message!!
        }

    @Test
    fun servedSettingsGiveTheModuleWithDefaultAndNearestChannel() {
        // After the module is applied to an activity, ModuleManager returns it.
        load(warden).applyResult(Robolectric.buildActivity(AppLoadingActivity::class.java).get())

        val module = ModuleManager.getWeatherModule()
        assertEquals("Des Moines, IA", module.state.defaultChannel.name)
        // The nearest channel comes from the fixed location near Ames, while Des Moines is the
        // served default. The get() call fails the test if no channel was resolved.
        assertEquals("Ames, IA", module.state.resolvedLocationChannel.get().name)
        assertTrue(module.isWeatherAlertsEnabled)
    }

    @Test
    fun eachMissingWeatherSettingFailsTheLoad() {
        // Each key is removed on its own, so each message is tied to exactly one setting.
        assertTrue(failureOf(without("WEATHER_CONFIG_OBJECT")).contains("invalid weather configuration object"))
        assertTrue(failureOf(without("CHANNEL_CONFIG")).contains("invalid channel configuration object"))
        assertTrue(failureOf(without("DEFAULT_CHANNELS")).contains("missing default channel object"))
    }
}
