package com.obdaro.android.ui.ads

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.ads.fragment.AppOpenAdFragment
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.splash.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.net.URL

/** J61, J62: the MLN ads the stand-in fills on the home screen the start opens. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class HomeAdsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppStart.prepare(app)
        server = StandInServer.start(443, 80)
        // A browser is installed, so an ad's click-through has somewhere to go.
        listOf("https://www.farm.test/sponsors/expo", "https://www.farm.test/sponsors/feed-store").forEach {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "com.example.browser.Browser" }
            })
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun home(): HomeScreenActivity {
        val intent = AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, intent).setup().get()
        AppStart.settle(2000)
        shadowOf(app).clearNextStartedActivities()
        return home
    }

    private fun View.find(text: String): View? = AppStart.find(this, text)

    private fun counts(kind: String): JsonObject =
        JsonParser.parseString(URL("http://localhost:${server.httpPort()}/mln/counts").readText()).asJsonObject.getAsJsonObject(kind)

    private fun assertOpensBrowserAt(url: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.example.browser.Browser", intent.component?.className)
    }

    @Test
    fun theAppOpenAdCoversTheFirstHomeScreenCountsOnceAndItsCallToActionOpensTheSponsor() {
        val home = home()
        val overlay = home.supportFragmentManager.fragments.single { it is AppOpenAdFragment }
        assertEquals(android.R.id.content, overlay.id)
        val callToAction = overlay.requireView().find("Visit the Farm Expo")!!
        assertEquals(1, counts("impressions").get("mln-open-16").asInt)

        callToAction.performClick()
        AppStart.settle(300)
        assertOpensBrowserAt("https://www.farm.test/sponsors/expo")
        assertEquals(1, counts("clicks").get("mln-open-16").asInt)
        assertTrue(home.supportFragmentManager.fragments.none { it is AppOpenAdFragment })

        // The ad was consumed: a second home screen opens without it.
        val again = Robolectric.buildActivity(HomeScreenActivity::class.java, home.intent).setup().get()
        AppStart.settle(500)
        assertNull(again.supportFragmentManager.fragments.firstOrNull { it is AppOpenAdFragment })
    }

    @Test
    fun theFrontPageBoxAdIsShownCountedAndOpensTheSponsorWhenTapped() {
        val home = home()
        val box = home.findViewById<ViewGroup>(R.id.fragment_tiles_recycler_view)!!.findViewById<View>(R.id.ad_image)!!
        assertTrue(box.isShown)
        assertEquals(1, counts("impressions").get("mln-box-20").asInt)

        box.performClick()
        AppStart.settle(300)
        assertOpensBrowserAt("https://www.farm.test/sponsors/feed-store")
        assertEquals(1, counts("clicks").get("mln-box-20").asInt)
    }
}
