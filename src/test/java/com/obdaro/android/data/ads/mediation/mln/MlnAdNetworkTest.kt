/*
 * Runs the app's MLN ad network end to end against a StandInServer. The test fetches the ad
 * configuration, builds an MlnAdNetwork from its "mln" entry and requests a category stream ad. It
 * then sends impressions and clicks and reads the server's counts back. An interceptor records
 * every URL the client asks for and redirects it to the server's plain HTTP port on localhost, so
 * the https hosts named in the configuration need no DNS or TLS.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.app.Application
import com.google.gson.JsonObject
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.stream.MlnFeedAdPresenter
import com.obdaro.android.data.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Issue 7: the app's MLN network, set up from the served ad configuration, gets a filled ad from the stand-in and reports on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MlnAdNetworkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new server per test instance, stopped after each test.
     */
    private val server = StandInServer.start(0, 0)
    /**
     * Holds the URLs as requested, before the interceptor rewrites them.
     */
    private val requested = mutableListOf<HttpUrl>()

    /** Every https host of the configuration is the stand-in, reached over its plain port. */
    private val network = OkNetwork(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
        requested += chain.request().url
        // Only scheme, host and port change; path and query pass through, so the server sees the
        // real request.
        val url = chain.request().url.newBuilder().scheme("http").host("localhost").port(server.httpPort()).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }).build())

    @After
    fun stopServer() = server.stop()

    @Test
    fun categoryStreamGetsTheServedFeedAdAndCountsItsImpressionOnceAndEachClick() {
        AppStateManager.init(app)
        val config = AdConfiguration.create(network, "content.farm.test", "3126").toBlocking().value()
        // createNetwork may return null; !! makes the test fail at once if the factory declines
        // the config.
        val mln = MlnAdNetwork.Factory(network).createNetwork(config.adNetworks.getValue("mln"), emptyMap())!!
        val request = (mln as MlnAdNetwork).createStreamRequest(ContextId.CATEGORY, null)!!

        val response = request.requestAd(app, AdTargeting("news", "News", "local", "Local")).toBlocking().single()
        val data = response.getStreamData(false) as MlnStreamData.Feed
        assertEquals("Tractor days at Valley Implement", data.title)
        // The last recorded URL is the ad request; cat and subcat come from the "news" and "local"
        // ids in the targeting, and ad_type is "2" for this stream request.
        val adRequest = requested.last()
        assertEquals(listOf("3126", "2", "news", "local", "-999"),
            listOf("app_id", "ad_type", "cat", "subcat", "lat").map { adRequest.queryParameter(it) })

        val presenter = MlnFeedAdPresenter(data)
        // Sent twice but expected to count once, while each of the two clicks below counts.
        presenter.sendImpression()
        presenter.sendImpression()
        data.ad.onClick(app)
        data.ad.onClick(app)

        // This read also passes through the interceptor, so it reaches the same server that
        // counted the reports.
        val counts = network.getUrl("https://content.farm.test/mln/counts")
            .compose(OkUtil.responseAsType(JsonObject::class.java)).toBlocking().single()
        assertEquals(1, counts.getAsJsonObject("impressions").get("mln-feed-2").asInt)
        assertEquals(2, counts.getAsJsonObject("clicks").get("mln-feed-2").asInt)
    }
}
