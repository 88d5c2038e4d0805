/*
 * Turns the Taboola settings nested under an android object into an AdNetworkConfig.Taboola. Five
 * string fields are required and the timeout is optional; headerNetworks is taken only to match
 * the TypedNetworkData signature and is never read.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.google.gson.annotations.Expose

internal data class TaboolaData(
    @Expose val android: Config?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig {
        // The safe calls make a missing android object look the same as every field being null, so
        // both cases end in the same error.
        val publisher = android?.publisher
        val mode = android?.mode
        val placement = android?.placement
        val pageType = android?.pageType
        val targetType = android?.targetType

        if (
            publisher == null ||
            mode == null ||
            placement == null ||
            pageType == null ||
            targetType == null
        ) {
            throw ParseIssue.Error(
                ParseIssue.Reason.NETWORK_TABOOLA_MISSING_REQ_CONFIG,
                data = this
            )
        }
        return AdNetworkConfig.Taboola(
            id = id,
            publisher = publisher,
            mode = mode,
            placement = placement,
            pageType = pageType,
            targetType = targetType,
            timeOut = parseTimeOut(android?.timeOut)
        )
    }

    data class Config(
        @Expose val publisher: String?,
        @Expose val mode: String?,
        @Expose val placement: String?,
        @Expose val pageType: String?,
        @Expose val targetType: String?,
        @Expose val timeOut: String?
    )
}
