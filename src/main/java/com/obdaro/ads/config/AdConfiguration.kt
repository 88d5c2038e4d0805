package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import rx.Single

/**
 * The app's ad configuration: header networks and ad networks by id, and the waterfall of each
 * placement by context. Entries that failed to parse are left out and listed in [issues].
 */
class AdConfiguration(
    val headerNetworks: Map<String, HeaderNetworkConfig>,
    val adNetworks: Map<String, AdNetworkConfig>,
    val placements: Map<ContextId, Map<PlacementId, PlacementConfig>>,
    val issues: List<ParseIssue>
) {

    /** Returns [PlacementConfig.NONE] when the context has no such placement. */
    fun getPlacement(contextId: ContextId, placementId: PlacementId): PlacementConfig =
        placements[contextId]?.get(placementId) ?: PlacementConfig.NONE

    companion object {

        /**
         * Downloads and parses `https://{host}/adconfig/v1/{appId}.json`. Fetch and parse failures
         * give an error configuration instead of an error.
         */
        @JvmStatic
        fun create(network: OkNetwork, host: String, appId: String): Single<AdConfiguration> {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegments("adconfig/v1")
                .addPathSegment("$appId.json")
                .build()
                .toString()
            val gson = GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .run { AdGsonAdapter.adapt(this).create() }
            return network.getUrl(url)
                .compose(OkUtil.responseAsType(gson, AdConfiguration::class.java))
                .toSingle()
                .onErrorReturn(::createErrorConfig)
        }

        /**
         * An empty configuration (no networks, so every mediator is empty) whose only issue is an
         * ERROR_CONFIG carrying the cause.
         */
        @JvmStatic
        fun createErrorConfig(error: Throwable): AdConfiguration =
            AdConfiguration(
                headerNetworks = emptyMap(),
                adNetworks = emptyMap(),
                placements = emptyMap(),
                issues = listOf(ParseIssue(ParseIssue.Reason.ERROR_CONFIG, ParseIssue.Phase.Init, cause = error))
            )
    }
}
