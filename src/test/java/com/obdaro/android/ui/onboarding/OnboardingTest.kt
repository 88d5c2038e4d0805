/*
 * Walks a fresh install through OnboardingActivity's pages under Robolectric against a
 * StandInServer, answering each runtime permission request the way the system dialog would. setUp
 * marks the app as not yet welcomed and forces push support before the server starts. The test
 * reads the pager's current page, taps buttons by their text, and checks the push, topic and
 * weather state in ModuleManager. It then hands onboarding's result back to the loading activity
 * and starts the app again. The steps must run in this order, because each page appears only after
 * the previous one is answered.
 */
package com.obdaro.android.ui.onboarding

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The extra in which the platform's permission request lists the requested names; allow reads it
 * from the request and sends it back in the result.
 */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** J70: the warm welcome, from a fresh install's start through its pages to the home screen; the next start goes straight home until the tester resets it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class OnboardingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppStart.prepare(app, welcomed = false)
        // topics are listed only where push is supported; this host has no push token
        AppStateManager.getSharedPreferences(app).edit()
            .putString(app.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT), app.getString(R.string.tester_push_support_enabled)).commit()
        server = StandInServer.start(443, 80)
    }

    @After
    fun tearDown() = server.stop()

    /** The page the pager shows. */
    private fun OnboardingActivity.page(): View {
        // requireView throws if the fragment returned for the current position has no view yet, so
        // the page must already be created.
        val pager = findViewById<ViewPager>(R.id.viewPager)!!
        return (pager.adapter as FragmentPagerAdapter).getItem(pager.currentItem).requireView()
    }

    private fun OnboardingActivity.shows(text: String) = assertTrue("'$text' is not on the page", AppStart.find(page(), text) != null)

    /** Answers the runtime permission request the screen made, as the user does in the system's dialog. */
    private fun Activity.allow(vararg permissions: String) {
        // The request is read as an activity started with the platform's REQUEST_PERMISSIONS
        // action; the set of names must match exactly, though order does not matter.
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.action)
        assertEquals(permissions.toSet(), dialog.getStringArrayExtra(PERMISSION_NAMES)!!.toSet())
        // The grant comes before the result, so when the screen handles RESULT_OK its permission
        // checks already pass.
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }))
        // Two seconds let the screen react to the grant and move on.
        AppStart.settle(2000)
    }

    @Test
    fun aFreshInstallIsWelcomedThroughItsPagesAndThenGoesStraightHome() {
        // the device is in Ames
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A last known GPS fix, stamped with the current time, is set before onboarding starts so
        // the location page has a position to find.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 42.03; longitude = -93.63; time = System.currentTimeMillis()
        })

        val welcome = AppStart.fromLauncher(app, OnboardingActivity::class.java)
        // fromLauncher returns the intent that started onboarding; building the activity from it
        // keeps that intent so the result can be routed back to it later.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, welcome).setup().get()
        AppStart.settle(1000)
        val header = onboarding.window.decorView
        assertTrue(AppStart.find(header, "Welcome to Farm News") != null)

        onboarding.shows("Stay informed")
        AppStart.tap(onboarding.page(), "Next", 300)
        onboarding.allow(Manifest.permission.POST_NOTIFICATIONS)
        val pushManager = ModuleManager.pushModule.pushManager
        // Granting POST_NOTIFICATIONS is what turns push on here.
        assertTrue(pushManager.isPushEnabled)

        // the topics, all followed once push is on
        onboarding.shows("Local News")
        // Once push is on, this topic is already followed without any tap.
        assertTrue(pushManager.topicManager.isSubscribed("topic-local"))
        AppStart.tap(onboarding.page(), "Next", 500)

        onboarding.shows("Local weather")
        AppStart.tap(onboarding.page(), "Use my location", 300)
        // The location page asks for coarse and fine location in a single request.
        onboarding.allow(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        // the stand-in's nearest channel is chosen, and the CCPA warm welcome follows
        onboarding.shows("Your privacy choices")
        onboarding.shows("California residents may opt out of the sale of their personal information.")
        AppStart.tap(onboarding.page(), "See policy", 300)
        assertEquals(CcpaActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        AppStart.tap(onboarding.page(), "Accept", 500)
        // Accept closes onboarding; by then the weather channel chosen from the fix is both
        // tracked by push and stored as the user's active channel.
        assertTrue(onboarding.isFinishing)
        assertTrue(ModuleManager.pushModule.pushManager.weatherManager.isTrackingChannel("wx-50010"))
        assertEquals("wx-50010", ModuleManager.weatherModule.state.userActivatedChannelId.orNull())

        // Delivers onboarding's result code and intent to AppStart.loading as the reply to the
        // welcome intent; the loading activity then starts the home screen.
        shadowOf(AppStart.loading).receiveResult(welcome, shadowOf(onboarding).resultCode, shadowOf(onboarding).resultIntent)
        AppStart.settle(300)
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A second start; this time the launch is given HomeScreenActivity rather than
        // OnboardingActivity.
        AppStart.prepare(app, welcomed = false)
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)

        // the tester tool brings the welcome back
        val tester = Robolectric.buildActivity(SettingsActivity::class.java,
            SettingsActivity.settingsIntent(app, SettingsActivity.SettingType.TEST_APP)).setup().get()
        AppStart.settle(500)
        // After the tester resets the welcome prompts, the next start is given OnboardingActivity
        // again.
        AppStart.tap(tester.window.decorView, "Reset welcome prompts", 300)
        AppStart.prepare(app, welcomed = false)
        AppStart.fromLauncher(app, OnboardingActivity::class.java)
    }
}
