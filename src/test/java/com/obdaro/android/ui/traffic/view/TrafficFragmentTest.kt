/*
 * Boots the app from the launcher against a StandInServer on ports 443 and 80, opens the traffic
 * subcategory of the more section in ViewCategoryActivity, and checks that its one TrafficFragment
 * shows its map view. setUp prepares the app, writes a device id and starts the server before the
 * launcher start, so the launch finds both. tearDown stops the server after each test.
 */
package com.obdaro.android.ui.traffic.view

import android.app.Application
import android.provider.Settings
import com.google.android.gms.maps.MapView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J35: the served traffic section is a Google map page. (The map itself needs Play services, which the host lacks.) */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class TrafficFragmentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppStart.prepare(app)
        // Puts a fixed ANDROID_ID into Robolectric's secure settings before the app starts, so any
        // read of the device id during launch returns this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4") // as any device has
        server = StandInServer.start(443, 80)
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theTrafficSectionShowsAMap() {
        val section = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            MlnUriIntents.forSubcategory(app, MlnNavUri("more", "traffic"))).setup().get()
        // Settles with 1500 before the fragments are read, giving the section time to add its
        // TrafficFragment.
        AppStart.settle(1500)
        // single() fails the test if the section holds no TrafficFragment or more than one.
        val traffic = section.supportFragmentManager.fragments.filterIsInstance<TrafficFragment>().single()
        // isShown is true only when the map view and all its ancestors are visible and attached,
        // so the fragment's view must be on screen; the !! throws if the layout has no
        // R.id.mapview.
        assertTrue(traffic.requireView().findViewById<MapView>(R.id.mapview)!!.isShown)
    }
}
