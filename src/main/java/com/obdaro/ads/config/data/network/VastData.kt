/*
 * Builds an AdNetworkConfig.Vast from a required url, throwing ParseIssue.Error when it is absent.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.google.gson.annotations.Expose

internal data class VastData(
    @Expose val url: String?,
    @Expose val headerNetworkIds: List<String>?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig {
        val vastUrl = url ?: throw ParseIssue.Error(
            ParseIssue.Reason.NETWORK_VAST_MISSING_REQ_CONFIG,
            data = this
        )
        return AdNetworkConfig.Vast(
            id = id,
            url = vastUrl,
            headerNetworkIds = headerNetworkIds?.filter { headerNetworks.containsKey(it) }
        )
    }
}
