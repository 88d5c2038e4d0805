/*
 * Opens NativoLandingActivity for a Nativo ad built from JSON and checks the screen for two ad
 * types. A NATIVE ad shows a "Sponsored" action bar, its title and author and a WebView on the
 * article whose link taps leave for the browser. A CLICK_OUT ad hides the action bar and lets its
 * WebView follow links itself. Each test starts the app's server with AppStart.served and stops it
 * afterwards; open builds the ad and activity and calls AppStart.settle before the screen is read.
 */
package com.obdaro.android.data.ads.networks.nativo

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.splash.AppStart
import net.nativo.sdk.ntvcore.NtvAdData
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J65: the landing page a tapped Nativo ad opens, for a native (sponsored article) and a click-out ad. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class NativoLandingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp, so it exists only while a test runs.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Depth-first list of this view and all its descendants, parent before children, so views are
     * found by type and text without ids.
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private fun open(type: String): NativoLandingActivity {
        val ad = NtvAdData.initWithAdContent(JSONObject()
            .put("adType", type)
            .put("title", "Five ways to plan spring planting")
            .put("authorName", "Valley Seed Co.")
            .put("sponsoredArticleURL", ARTICLE)
            .put("sectionUrl", "https://www.farm.test/news/local"))
        // setup() takes the activity through create, start and resume before AppStart.settle runs.
        val landing = Robolectric.buildActivity(NativoLandingActivity::class.java, NativoLandingActivity.newIntent(app, ad)).setup().get()
        AppStart.settle(500)
        return landing
    }

    @Test
    fun aNativeAdOpensItsSponsoredArticleUnderASponsoredBarAndItsLinksGoToTheBrowser() {
        val landing = open("NATIVE")
        assertEquals("Sponsored", landing.supportActionBar!!.title)
        assertTrue(landing.supportActionBar!!.isShowing)
        val views = landing.window.decorView.tree()
        // isShown excludes hidden views; the author check uses contains because the text may hold
        // more than the name.
        assertTrue(views.any { it is TextView && it.isShown && it.text.toString() == "Five ways to plan spring planting" })
        assertTrue(views.any { it is TextView && it.isShown && it.text.toString().contains("Valley Seed Co.") })
        // single also asserts the screen holds exactly one WebView.
        val page = views.filterIsInstance<WebView>().single()
        assertEquals(ARTICLE, shadowOf(page).lastLoadedUrl)

        // A link in the article leaves for the browser.
        shadowOf(app).clearNextStartedActivities()
        // Returning true means the WebView does not load the link itself; the client starts an
        // ACTION_VIEW intent for it instead.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://www.farm.test/sponsors/seed"))
        val browse = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://www.farm.test/sponsors/seed", browse.dataString)
    }

    @Test
    fun aClickOutAdShowsItsPageFullScreenAndFollowsItsLinksInPlace() {
        val landing = open("CLICK_OUT")
        assertFalse(landing.supportActionBar!!.isShowing)
        val page = landing.window.decorView.tree().filterIsInstance<WebView>().single()
        assertTrue(page.isShown)
        assertEquals(ARTICLE, shadowOf(page).lastLoadedUrl)
        // false here: the WebView loads the link in place.
        assertFalse(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://www.farm.test/sponsors/seed"))
    }

    private companion object {
        const val ARTICLE = "https://www.farm.test/sponsored/spring-planting"
    }
}
