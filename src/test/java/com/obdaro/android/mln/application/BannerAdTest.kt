package com.obdaro.android.mln.application

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.data.ads.networks.mln.MlnBannerView
import com.obdaro.android.ui.ads.views.BannerAdView
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.URL

/** J60: the rotating banner the stand-in's MLN ad server fills at the foot of the home screen. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp", shadows = [BannerAdTest.FinishingWebView::class])
class BannerAdTest {
    /** As on a device, a WebView finishes the page it is given and tells its client so. */
    @Implements(WebView::class)
    class FinishingWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            // The callbacks fire first. The default shadow then records the load, so
            // lastLoadDataWithBaseURL can be read afterwards.
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppStart.prepare(app)
        server = StandInServer.start(443, 80)
        // A browser is registered for the sponsor URL so that the ACTION_VIEW intent from a tap
        // resolves to an activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(SPONSOR)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "com.example.browser.Browser" }
        })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Lists views depth first, parent before children: the view itself, then each child's subtree
     * in index order.
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    /**
     * Returns one kind of count as an object keyed by ad id. For example,
     * counts("clicks").get("mln-banner-17") is that ad's click count.
     */
    private fun counts(kind: String): JsonObject =
        JsonParser.parseString(URL("http://localhost:${server.httpPort()}/mln/counts").readText()).asJsonObject.getAsJsonObject(kind)

    @Test
    fun theHomeBannerShowsTheServedAdCountsItAndOpensItsSponsorWhenTapped() {
        val intent = AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, intent).setup().get()
        AppStart.settle(3000)
        // Drops the activities started during launch, so nextStartedActivity after the tap returns
        // only the one the tap started.
        shadowOf(app).clearNextStartedActivities()

        val banner = home.findViewById<BannerAdView>(R.id.adView)!!
        // single fails if the banner holds no MLN view or more than one.
        val ad = banner.tree().filterIsInstance<MlnBannerView>().single()
        assertTrue(ad.isShown)
        assertTrue(shadowOf(ad).lastLoadDataWithBaseURL.data.contains("Farmers Co-op: the front page deal"))
        assertEquals(1, counts("impressions").get("mln-banner-17").asInt)

        // A tap on the ad's link goes to the sponsor in the browser, and the click is counted.
        shadowOf(ad).webViewClient.shouldOverrideUrlLoading(ad, SPONSOR)
        AppStart.settle(300)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(SPONSOR, open.dataString)
        assertEquals(1, counts("clicks").get("mln-banner-17").asInt)
    }

    private companion object {
        const val SPONSOR = "https://www.farm.test/sponsors/co-op"
    }
}
