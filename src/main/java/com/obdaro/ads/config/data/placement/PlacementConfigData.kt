/*
 * Turns Gson-deserialized placement JSON into a PlacementConfig. createConfig builds each
 * waterfall entry through OrderEntryData.createEntry against the map of known networks. It records
 * failures in the shared ParseState instead of throwing, and drops the placement when no entry
 * survives. Settings are then read per placement id: IN_STREAM goes through StreamPlacementData,
 * and every other id uses TypedPlacementSetting.DEFAULT, which builds the final config.
 */
package com.obdaro.ads.config.data.placement

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.ads.config.data.filterNotNull
import com.obdaro.ads.config.data.network.DfpData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

/**
 * All data is a nullable property since Gson may leave any of them null.
 * Settings are kept as a raw JsonElement and parsed according to the placement.
 */
data class PlacementConfigData(
    @Expose val networkOrder: List<PlacementConfigData.OrderEntryData>?,
    @Expose val settings: JsonElement?,
    @Expose val targeting: MutableMap<String, String>?
) {

    data class OrderEntryData(
        @Expose val networkId: String?,
        @Expose val networkParam: JsonElement?
    ) {

        @Throws(ParseIssue.Error::class, JsonSyntaxException::class)
        fun createEntry(
            context: JsonDeserializationContext,
            networks: Map<String, AdNetworkConfig>
        ): PlacementConfig.NetworkOrderEntry {
            // A null networkId and an id missing from networks both end in the same
            // PLACEMENT_INVALID_NETWORK_ID error.
            val network = networkId?.let { networks[it] }
                ?: throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_INVALID_NETWORK_ID, data = this)

            return PlacementConfig.NetworkOrderEntry(
                id = network.id,
                requestParameter = if (networkParam == null || networkParam == JsonNull.INSTANCE) null else {
                    when (network.type) {
                        NetworkType.DFP -> DfpData
                            .parseParameter(context, networkParam)
                            ?: throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_INVALID_REQUEST_PARAMETER, data = this)
                        else -> throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_NETWORK_TYPE_DOES_NOT_SUPPORT_REQ_PARAM, data = this)
                    }
                }
            )
        }
    }

    fun createConfig(
        state: AdGsonAdapter.ParseState,
        placementId: PlacementId,
        networks: Map<String, AdNetworkConfig>
    ): PlacementConfig? {
        val adNetworkOrder = mutableListOf<PlacementConfig.NetworkOrderEntry>()
        // Each bad entry is reported and skipped, so one invalid network does not drop the whole
        // waterfall; for example, three entries with one unknown id yield a two-entry order.
        networkOrder?.asSequence()?.filterNotNull().orEmpty().forEach { orderData ->
            try {
                adNetworkOrder += orderData.createEntry(state.context, networks)
            } catch (e: ParseIssue.Error) {
                state.addIssue(e)
            } catch (e: JsonSyntaxException) {
                state.addIssue(e, orderData)
            }
        }

        // This covers both a missing networkOrder and one where every entry failed.
        if (adNetworkOrder.isEmpty()) {
            state.addIssue(ParseIssue.Reason.PLACEMENT_EMPTY_WATERFALL, data = this)
            return null
        }

        // Null targeting becomes an empty map.
        val adTargeting: Map<String, String> = targeting?.filterNotNull() ?: emptyMap()

        return try {
            (when (placementId) {
                // Settings are read only for IN_STREAM and ignored for every other id. A malformed
                // settings element is reported with the raw settings and makes the result null.
                PlacementId.IN_STREAM -> StreamPlacementData.parse(state.context, settings)
                else -> TypedPlacementSetting.DEFAULT
            }).createPlacement(adNetworkOrder, adTargeting)
        } catch (e: JsonSyntaxException) {
            state.addIssue(e, settings)
            null
        }
    }

    /**
     * Implementations combine placement-specific settings with the validated waterfall and
     * targeting into a concrete PlacementConfig.
     */
    interface TypedPlacementSetting {
        fun createPlacement(
            networks: List<PlacementConfig.NetworkOrderEntry>,
            targeting: Map<String, String>
        ): PlacementConfig

        object DEFAULT : TypedPlacementSetting {
            override fun createPlacement(
                networks: List<PlacementConfig.NetworkOrderEntry>,
                targeting: Map<String, String>
            ) = PlacementConfig.Other(networks, targeting)
        }
    }
}
