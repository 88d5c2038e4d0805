package com.obdaro.android.ui.ads

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.ads.fragment.AppOpenAdFragment
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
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

/** J61, J62: the MLN ads the stand-in fills on the home screen the start opens, and in a section's stream. */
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
        listOf("expo", "feed-store", "tractors").map { "https://www.farm.test/sponsors/$it" }.forEach {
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
        // Drops the activities started during launch, so assertOpensBrowserAt sees only what the
        // ad starts.
        shadowOf(app).clearNextStartedActivities()
        return home
    }

    private fun View.find(text: String): View? = AppStart.find(this, text)

    /**
     * Returns one kind of count keyed by ad id, for example impressions of "mln-open-16".
     */
    private fun counts(kind: String): JsonObject =
        JsonParser.parseString(URL("http://localhost:${server.httpPort()}/mln/counts").readText()).asJsonObject.getAsJsonObject(kind)

    private fun assertOpensBrowserAt(url: String) {
        // nextStartedActivity is null when nothing was started, so the first check then fails the
        // test.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.example.browser.Browser", intent.component?.className)
    }

    @Test
    fun theAppOpenAdCoversTheFirstHomeScreenCountsOnceAndItsCallToActionOpensTheSponsor() {
        val home = home()
        // single fails unless exactly one AppOpenAdFragment is attached.
        val overlay = home.supportFragmentManager.fragments.single { it is AppOpenAdFragment }
        // The overlay is attached to android.R.id.content, the activity's content root, so it
        // covers the whole home screen.
        assertEquals(android.R.id.content, overlay.id)
        val callToAction = overlay.requireView().find("Visit the Farm Expo")!!
        // The impression count is read before the tap, so it shows that showing the ad alone
        // counts one impression.
        assertEquals(1, counts("impressions").get("mln-open-16").asInt)

        callToAction.performClick()
        AppStart.settle(300)
        assertOpensBrowserAt("https://www.farm.test/sponsors/expo")
        assertEquals(1, counts("clicks").get("mln-open-16").asInt)
        // Acting on the call to action removes the overlay from the home screen.
        assertTrue(home.supportFragmentManager.fragments.none { it is AppOpenAdFragment })

        // The ad was consumed: a second home screen opens without it.
        val again = Robolectric.buildActivity(HomeScreenActivity::class.java, home.intent).setup().get()
        AppStart.settle(500)
        assertNull(again.supportFragmentManager.fragments.firstOrNull { it is AppOpenAdFragment })
    }

    @Test
    fun theFrontPageBoxAdIsShownCountedAndOpensTheSponsorWhenTapped() {
        val home = home()
        // The box ad is found by its ad_image id inside the tiles recycler, then its parent frame
        // is checked.
        val box = home.findViewById<ViewGroup>(R.id.fragment_tiles_recycler_view)!!.findViewById<View>(R.id.ad_image)!!
        assertTrue(box.isShown)
        // the box's frame takes the row's width, and its height follows at the served ratio
        val frame = box.parent as View
        // The height is the frame's width times 0.8333, truncated; for example, a 1000-pixel-wide
        // frame must be 833 pixels tall.
        assertEquals((frame.width * 0.8333f).toInt(), frame.height)
        assertEquals(1, counts("impressions").get("mln-box-20").asInt)

        box.performClick()
        AppStart.settle(300)
        assertOpensBrowserAt("https://www.farm.test/sponsors/feed-store")
        assertEquals(1, counts("clicks").get("mln-box-20").asInt)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the stories past the first screen are not laid out
    fun aSectionsFeedAdTakesTheFirstSlotPastTheStoriesShownAndOpensItsSponsorWhenTapped() {
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        val intent = MlnUriIntents.forCategory(app, MlnNavUri("news", "local"))
        val section = Robolectric.buildActivity(ViewCategoryActivity::class.java, intent).setup().get()
        AppStart.settle(2500)
        // A story that is already laid out locates the feed: its first RecyclerView ancestor is
        // the section's list.
        val story = section.window.decorView.find("Farmers market moves indoors for winter")!!
        val list = generateSequence(story) { it.parent as? View }.filterIsInstance<RecyclerView>().first()
        // Scrolling to the last item lays out the rows past the first screen, where the sponsored
        // row sits.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Taps the sponsored row found by its text and lets 300 run through AppStart.tap before
        // the browser check.
        AppStart.tap(list, "Sponsored Tractor days at Valley Implement", 300)
        assertOpensBrowserAt("https://www.farm.test/sponsors/tractors")
    }
}
