/*
 * Runs the app's start under Robolectric, from the launcher intent through AppLoadingActivity,
 * using the AppStart helpers. One run has StandInServer listening on ports 443 and 80, and the
 * other has nothing listening. AppStart.prepare runs before each test, so each start begins with
 * loading marked incomplete, the manifest's providers registered and the choreographer paused. The
 * served run must reach HomeScreenActivity with app data and modules loaded, and the unserved run
 * must reach AppLoadingErrorActivity.
 */
package com.obdaro.android.ui.splash

import android.app.Application
import android.content.Intent
import android.view.View
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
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
import org.robolectric.annotation.ConscryptMode

/** J01–J04, J07: the app as it starts, from the launcher through loading, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Robolectric's provider breaks the stand-in's JDK TLS
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppStart.prepare(app)

    @Test
    fun theStartLoadsTheServedAppAndOpensTheHomeScreen() {
        val server = StandInServer.start(443, 80)
        // The server stops in finally, so the ports are freed even if the start fails. The checks
        // after it read state the start left in AppStateManager and ModuleManager.
        try {
            AppStart.fromLauncher(app, HomeScreenActivity::class.java)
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
        // With nothing listening, the start fails once. The error screen's intent carries
        // error_count 1 and a message naming startAppInitialization.
        val error = AppStart.fromLauncher(app, AppLoadingErrorActivity::class.java)
        assertEquals(1, error.getIntExtra("error_count", 0))
        assertTrue(error.getStringExtra("error_message")!!.contains("startAppInitialization"))
        // from the third failure in a row the screen offers to report it
        val third = Robolectric.buildActivity(AppLoadingErrorActivity::class.java, Intent(error).putExtra("error_count", 3)).setup().get()
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.report_issue_button).visibility)
    }
}
