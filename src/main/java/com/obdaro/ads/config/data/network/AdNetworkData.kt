/*
 * Turns one raw network entry from JSON into a typed ad network configuration, recording each
 * rejection in the shared parse state instead of throwing. parse checks type, id and config in
 * that order, lets Gson deserialize the config into the data class chosen by NetworkType, then
 * asks that class to build the final AdNetworkConfig.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.constants.NetworkType
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

internal data class AdNetworkData(
    @Expose val id: String?,
    @Expose val type: String?,
    @Expose val config: JsonElement?
) {
    /**
     * Returns null whenever an issue was recorded, so the caller can skip this entry and carry on
     * with others.
     */
    fun parse(state: AdGsonAdapter.ParseState, headerBidConfig: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
        val networkType: NetworkType = type?.let {
            try {
                // valueOf needs the exact enum constant name, so an unknown or differently cased
                // type is reported the same way as a missing one.
                NetworkType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: run {
            state.addIssue(ParseIssue.Reason.NETWORK_MISSING_TYPE_OR_ID, this)
            return null
        }
        val networkId = id ?: run {
            state.addIssue(ParseIssue.Reason.NETWORK_MISSING_TYPE_OR_ID, this)
            return null
        }
        val networkConfig: JsonElement = config ?: run {
            state.addIssue(ParseIssue.Reason.NETWORK_MISSING_CONFIG, this)
            return null
        }
        val context = state.context
        return try {
            // The when has no else branch, so it must name every NetworkType constant to compile.
            val typedNetworkData: TypedNetworkData = when (networkType) {
                NetworkType.DFP -> context.deserialize(networkConfig, DfpData::class.java)
                NetworkType.MLN -> context.deserialize(networkConfig, MlnData::class.java)
                NetworkType.FACEBOOK -> context.deserialize(networkConfig, FacebookData::class.java)
                NetworkType.VAST -> context.deserialize(networkConfig, VastData::class.java)
                NetworkType.NATIVO -> context.deserialize(networkConfig, NativoData::class.java)
                NetworkType.TABOOLA -> context.deserialize(networkConfig, TaboolaData::class.java)
            }
            // A null from createConfig is reported as an invalid config, while a missing required
            // field arrives as a thrown ParseIssue.Error caught below.
            typedNetworkData.createConfig(networkId, headerBidConfig) ?: run {
                state.addIssue(ParseIssue.Reason.NETWORK_INVALID_CONFIG, this)
                null
            }
        } catch (err: ParseIssue.Error) {
            state.addIssue(err)
            null
        } catch (err: JsonSyntaxException) {
            state.addIssue(err, this)
            null
        }
    }

    internal interface TypedNetworkData {
        fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig?

        fun parseTimeOut(timeOut: String?): Int = timeOut?.toIntOrNull() ?: 10
    }
}
