package com.obdaro.android.ui.splash

import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.splash.view.AppLoadingErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import java.time.Duration

/** J01–J04, J07: the app as it starts, from the launcher through loading, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Robolectric's provider breaks the stand-in's JDK TLS
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // As on a device: the manifest's providers exist, and frames come at a display's pace.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach {
                val provider = Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider
                provider.attachInfo(app, it)
                ShadowContentResolver.registerProviderInternal(it.authority, provider)
            }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** The launcher's stale-state guard sends the start to loading, which ends by starting [next]. */
    private fun startFromLauncher(next: Class<*>): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, launcher).setup()
        assertTrue(home.get().isFinishing)
        val loading = shadowOf(app).nextStartedActivity
        assertEquals(AppLoadingActivity::class.java.name, loading.component?.className)
        Robolectric.buildActivity(AppLoadingActivity::class.java, loading).setup()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                assertEquals(next.name, started.component?.className)
                return started
            }
            Thread.sleep(25)
        }
        throw AssertionError("loading started nothing")
    }

    @Test
    fun theStartLoadsTheServedAppAndOpensTheHomeScreen() {
        val server = StandInServer.start(443, 80)
        try {
            startFromLauncher(HomeScreenActivity::class.java)
        } finally {
            server.stop()
        }
        assertTrue(AppStateManager.isLoadingComplete())
        assertTrue(AppStateManager.getAppData().content.categories.isNotEmpty())
        assertNotNull(ModuleManager.getHomeScreenModule())
        assertNotNull(ModuleManager.getWeatherModule().radarProvider)
    }

    @Test
    fun withNoServerLoadingEndsOnTheErrorScreenWithItsCount() {
        val error = startFromLauncher(AppLoadingErrorActivity::class.java)
        assertEquals(1, error.getIntExtra("error_count", 0))
        assertTrue(error.getStringExtra("error_message")!!.contains("startAppInitialization"))
    }
}
