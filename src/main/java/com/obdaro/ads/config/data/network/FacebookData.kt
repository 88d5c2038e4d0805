/*
 * Builds the Facebook network configuration from its deserialized JSON, requiring a placement and
 * getting the timeout from parseTimeOut.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.network.AdNetworkData.TypedNetworkData
import com.google.gson.annotations.Expose

internal data class FacebookData(
    @Expose val placement: String?,
    @Expose val timeOut: String?
) : TypedNetworkData {
    /**
     * A missing placement throws ParseIssue.Error, which AdNetworkData.parse catches and records,
     * so this entry produces no configuration.
     */
    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig =
        AdNetworkConfig.Facebook(
            id = id,
            placement = placement ?: throw ParseIssue.Error(ParseIssue.Reason.NETWORK_FACEBOOK_MISSING_REQ_CONFIG, data = this),
            timeOut = parseTimeOut(timeOut)
        )
}
