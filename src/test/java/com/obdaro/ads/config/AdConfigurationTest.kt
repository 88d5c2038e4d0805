/*
 * Checks how AdConfiguration.create fetches and parses one ad configuration, and what it gives
 * when the fetch fails. The answering helper builds an OkNetwork whose interceptor answers
 * locally. The first test parses a fixture that mixes usable entries with faulty ones and checks
 * both the kept networks and placements and the ParseIssue reasons recorded for the rest. The
 * second test gets a 404 and checks the empty error configuration that results.
 */
package com.obdaro.ads.config

import android.app.Application
import com.obdaro.ads.config.ParseIssue.Reason
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.mlndata.network.OkNetwork
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// RxJava sees the Android classes on the test class path, so these run under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdConfigurationTest {

    /**
     * The assertions below rely on these entries: "noType" has no type, "fb" has only a timeOut,
     * "gone" is a header id with no matching header network, and the category banner's only
     * network is "fb", so that placement ends up with nothing left in its waterfall.
     */
    private val json = """
    {
      "headerNetworks": [
        {"id": "clientA9", "type": "A9", "config": {"android": {"platform_uuid": "uuid", "slots": {"banner": "a9-banner"}}}},
        {"id": "noType", "config": {}}
      ],
      "networks": [
        {"id": "gam", "type": "DFP", "config": {"id": "/1/farm", "headerNetworkIds": ["clientA9", "gone"], "timeOut": "4"}},
        {"id": "mln", "type": "MLN", "config": {"requestUrl": "https://ads/r", "clickUrl": "https://ads/c", "impressionUrl": "https://ads/i"}},
        {"id": "fb", "type": "FACEBOOK", "config": {"timeOut": "3"}}
      ],
      "placements": {
        "frontPage": {
          "banner": {"networkOrder": [{"networkId": "gam", "networkParam": {"adType": "display", "adSize": ["banner"]}}, {"networkId": "mln"}]},
          "inStream": {"networkOrder": [{"networkId": "mln"}], "settings": {"phone": {"minimumSpacing": 5}}, "targeting": {"pos": "top"}}
        },
        "homePage": {"banner": {"networkOrder": [{"networkId": "mln"}]}},
        "category": {"banner": {"networkOrder": [{"networkId": "fb"}]}}
      }
    }
    """

    /**
     * The interceptor never calls chain.proceed, so every request gets the given status and body
     * with no real connection; urls collects each requested URL in order, and the default list is
     * one the caller never sees.
     */
    private fun answering(status: Int, body: String, urls: MutableList<String> = mutableListOf()) =
        OkNetwork(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            urls += chain.request().url.toString()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }).build())

    @Test
    fun parsesNetworksAndWaterfallsAndReportsBadEntries() {
        val urls = mutableListOf<String>()
        // Blocks until the Single from create emits the parsed configuration, or the error
        // configuration on failure.
        val config = AdConfiguration.create(answering(200, json, urls), "ads.example", "3126").toBlocking().value()

        assertEquals(listOf("https://ads.example/adconfig/v1/3126.json"), urls)
        assertEquals(setOf("clientA9"), config.headerNetworks.keys)
        val gam = config.adNetworks["gam"] as AdNetworkConfig.DFP
        // "gone" matches no header network, so only "clientA9" stays in gam's list.
        assertEquals(listOf("clientA9"), gam.headerNetworkIds)
        // The string timeOut "4" becomes the Int 4, while the absent bannerRotationDelay takes 30
        // and mln's absent timeOut takes 10.
        assertEquals(4, gam.timeOut)
        assertEquals(30, gam.bannerRotationDelay)
        assertEquals(10, (config.adNetworks["mln"] as AdNetworkConfig.MLN).timeOut)
        // "fb" is not kept, so its Facebook config missing required fields is reported instead.
        assertEquals(setOf("gam", "mln"), config.adNetworks.keys)

        val banner = config.getPlacement(ContextId.FRONT_PAGE, PlacementId.BANNER)
        assertEquals(listOf("gam", "mln"), banner.networkOrder.map { it.id })
        assertEquals(AdNetworkParameter.Dfp.Display(listOf(AdNetworkParameter.Dfp.AdSize.BANNER)), banner.networkOrder[0].requestParameter)
        val stream = config.getPlacement(ContextId.FRONT_PAGE, PlacementId.IN_STREAM) as PlacementConfig.Stream
        // minimumSpacing 5 comes from the phone settings; firstPlacement is absent from the
        // fixture, so 2 is its default.
        assertEquals(listOf(5, 2), listOf(stream.minimumSpacing, stream.firstPlacement))
        assertEquals(mapOf("pos" to "top"), stream.targeting)
        // assertSame because an unusable placement resolves to the one shared NONE instance, not
        // to an equal copy.
        assertSame(PlacementConfig.NONE, config.getPlacement(ContextId.CATEGORY, PlacementId.BANNER))

        // containsAll allows extra reasons; the reason list is the failure message, so a miss
        // shows what was recorded.
        val reasons = config.issues.map { it.reason }
        assertTrue(reasons.toString(), reasons.containsAll(listOf(
            Reason.HEADER_MISSING_TYPE_OR_ID, Reason.NETWORK_FACEBOOK_MISSING_REQ_CONFIG,
            Reason.PLACEMENT_INVALID_CONTEXT_ID, Reason.PLACEMENT_INVALID_NETWORK_ID,
            Reason.PLACEMENT_EMPTY_WATERFALL, Reason.PLACEMENT_EMPTY_CONTEXT_CONFIG
        )))
    }

    @Test
    fun failedDownloadGivesAnEmptyErrorConfig() {
        // A 404 yields exactly one issue, ERROR_CONFIG, with no networks and only NONE placements.
        val config = AdConfiguration.create(answering(404, "{}"), "ads.example", "3126").toBlocking().value()

        assertEquals(Reason.ERROR_CONFIG, config.issues.single().reason)
        assertTrue(config.adNetworks.isEmpty())
        assertSame(PlacementConfig.NONE, config.getPlacement(ContextId.FRONT_PAGE, PlacementId.BANNER))
    }
}
