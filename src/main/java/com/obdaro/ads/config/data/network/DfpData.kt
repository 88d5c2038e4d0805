/*
 * Builds the DFP network configuration and parses per-request DFP parameters. createConfig
 * requires the ad unit id, which the JSON names "id", and fills defaults for the optional fields.
 * A missing unit id throws ParseIssue.Error, which AdNetworkData.parse records. parseParameter
 * works on its own, reading a request parameter through the private RequestParamData shape and
 * mapping it to a native or display parameter.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.network.AdNetworkData.TypedNetworkData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale

internal data class DfpData(
    @Expose @SerializedName("id") val adUnitId: String?,
    @Expose val appOpenTemplateId: String?,
    @Expose val bannerRotationDelay: Int?,
    @Expose val headerNetworkIds: List<String>?,
    @Expose val attachAdId: Boolean?,
    @Expose val attachLocation: Boolean?,
    @Expose val timeOut: String?
) : TypedNetworkData {
    /**
     * Besides the unit id, only header networks may be missing without effect: a null list stays
     * null rather than becoming empty.
     */
    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig = AdNetworkConfig.DFP(
        id = id,
        adUnitId = adUnitId ?: throw ParseIssue.Error(reason = ParseIssue.Reason.NETWORK_DFP_MISSING_REQ_CONFIG, data = this),
        bannerRotationDelay = bannerRotationDelay ?: 30,
        appOpenTemplateId = appOpenTemplateId,
        // only header networks that are actually configured are kept
        headerNetworkIds = headerNetworkIds?.mapNotNull { headerId -> headerId.takeIf { headerNetworks.containsKey(it) } },
        attachAdId = attachAdId ?: false,
        attachLocation = attachLocation ?: false,
        timeOut = parseTimeOut(timeOut)
    )

    companion object {
        // Ad type and size names are compared in lower case with the root locale, so "Display" and
        // "DISPLAY" match on any device language. Any other ad type gives null.
        @JvmStatic
        fun parseParameter(
            context: JsonDeserializationContext,
            parameter: JsonElement
        ): AdNetworkParameter.Dfp? =
            context.deserialize<RequestParamData>(
                parameter,
                RequestParamData::class.java
            )?.let { data ->
                when (data.adType?.lowercase(Locale.ROOT)) {
                    "native" -> AdNetworkParameter.Dfp.Native
                    "display" ->
                        data.adSize
                            ?.asSequence()
                            ?.filterNotNull()
                            ?.mapNotNull {
                                // Unknown or null size names are dropped, so ["Banner",
                                // "leaderboard", null] becomes Display([BANNER]), while
                                // ["leaderboard"] leaves an empty list and the result is null.
                                when (it.lowercase(Locale.ROOT)) {
                                    "banner" -> AdNetworkParameter.Dfp.AdSize.BANNER
                                    "rectangle" -> AdNetworkParameter.Dfp.AdSize.RECTANGLE
                                    else -> null
                                }
                            }
                            ?.toList()
                            ?.takeIf { sizes -> sizes.isNotEmpty() }
                            ?.let { sizes -> AdNetworkParameter.Dfp.Display(sizes) }
                    else -> null
                }
            }
    }

    /**
     * Both fields are optional, so a parameter without them yields null from parseParameter.
     */
    private data class RequestParamData(
        @Expose val adType: String?,
        @Expose val adSize: List<String>?
    )
}
