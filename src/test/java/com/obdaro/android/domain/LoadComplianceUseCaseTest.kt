/*
 * Tests the compliance loader. Each test loads app 3126's data through LoadAppDataUseCase and then
 * runs LoadComplianceUseCase with chosen settings and flags. The result is applied to an
 * AppLoadingActivity, and the test reads the CcpaConfiguration that ModuleManager's compliance
 * module ends up holding. The network sends every host to loopback on the server's HTTPS port and
 * sets an X-Forwarded-For header from clientAddress on each request, so load can make the server
 * answer as if from different clients.
 */
package com.obdaro.android.domain

import android.app.Application
import com.google.common.base.Optional
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * J02: the compliance loader with app 3126's served settings, against the stand-in's CCPA
 * configuration and GeoIP lookup (every host is this machine; the lookup places 127.0.0.1 in a CCPA
 * area and 10.0.0.0/8 in none; app 3127 is live without the warm welcome).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoadComplianceUseCaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start(0, -1)
    /**
     * Only constructed, never set up; it serves as the target of applyResult.
     */
    private val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).get()
    /**
     * Read by the interceptor on every request, so a change takes effect on the next request.
     */
    private var clientAddress = "127.0.0.1"
    /**
     * The loaded app data; load uses it as the default SettingRetriever.
     */
    private lateinit var served: ContentWarden

    @Before
    fun loadApp() {
        AppStateManager.init(app)
        AppStateManager.networkService = OkNetwork(OkHttpClient.Builder()
            .dns(object : Dns {
                override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
            })
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request.newBuilder()
                    .url(request.url.newBuilder().port(server.httpsPort()).build())
                    .header("X-Forwarded-For", clientAddress)
                    .build())
            }
            .build())
        // Blocks until the use case emits the ContentWarden.
        served = LoadAppDataUseCase()(app).toBlocking().single()
    }

    @After
    fun stop() = server.stop()

    /** The configuration the loader applies, for app [appId] seen from [from]. */
    private fun load(
        appId: String = "3126", from: String = "127.0.0.1", settings: SettingRetriever = served,
        hasShownCcpa: Boolean = false, useExternalProvider: Boolean = false
    ): CcpaConfiguration {
        // The app id and client address are set first so the compliance load and its lookup use
        // them.
        AppStateManager.setAppId(app, appId)
        clientAddress = from
        LoadComplianceUseCase.load(settings, hasShownCcpa, useExternalProvider).toBlocking().single().applyResult(loading)
        return ModuleManager.getComplianceModule().ccpaConfig
    }

    @Test
    fun aLiveConfigurationWithWarmWelcomeTakesIsGdprFromTheGeoIpAnswer() {
        val inCcpaArea = load()
        assertTrue(inCcpaArea.isLive && inCcpaArea.shouldShowWarmWelcome)
        assertEquals("https://content.farm.test/pages/privacy.html", inCcpaArea.ccpaUrl)
        assertTrue(inCcpaArea.isGdpr)
        assertFalse(load(from = "10.1.2.3").isGdpr)
    }

    @Test
    fun noLookupOnceCcpaWasShownOrWhenAnExternalProviderDecides() {
        // With hasShownCcpa true, isGdpr stays false even from 127.0.0.1.
        assertFalse(load(hasShownCcpa = true).isGdpr)
        val external = load(useExternalProvider = true)
        assertTrue(external.isLive)
        assertFalse(external.isGdpr)
    }

    @Test
    fun noLookupForAConfigurationNotLiveOrWithoutWarmWelcome() {
        // App 3127 is live but has no warm welcome, so isGdpr stays false.
        val noWarmWelcome = load(appId = "3127")
        assertTrue(noWarmWelcome.isLive)
        assertFalse(noWarmWelcome.shouldShowWarmWelcome || noWarmWelcome.isGdpr)
        // An app the CCPA service does not know gets an error configuration, which is not live.
        val unknownApp = load(appId = "9999")
        assertTrue(unknownApp.isErrorConfig)
        assertFalse(unknownApp.isLive || unknownApp.isGdpr)
    }

    @Test
    fun aMissingCcpaDomainGivesTheErrorConfiguration() {
        // Delegates every setting to served except CCPA_DOMAIN, which is reported absent.
        val noDomain = object : SettingRetriever by served {
            override fun getSettingForKey(key: String): Optional<String> =
                if (key == "CCPA_DOMAIN") Optional.absent() else served.getSettingForKey(key)
        }
        val config = load(settings = noDomain)
        assertFalse(config.isLive || config.isGdpr)
        // The error list holds exactly this one message.
        assertEquals(listOf("Loading: AppSettings.CCPA_DOMAIN not set for this app."), config.errors)
    }
}
