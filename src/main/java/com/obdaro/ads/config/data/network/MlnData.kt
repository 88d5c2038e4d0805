/*
 * Turns the MLN network's fields, read from JSON by Gson, into an AdNetworkConfig.MLN; the three
 * URLs are required, while the rotation delay and timeout are optional.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.google.gson.annotations.Expose

internal data class MlnData(
    @Expose val requestUrl: String?,
    @Expose val clickUrl: String?,
    @Expose val impressionUrl: String?,
    @Expose val bannerRotationDelay: Int?,
    @Expose val timeOut: String?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig {
        // Copying into locals lets the null check below narrow all three to non-null String for
        // the constructor; one missing URL is enough to throw, and the error carries this whole
        // object.
        val reqUrl = requestUrl
        val clkUrl = clickUrl
        val impUrl = impressionUrl
        if (reqUrl == null || clkUrl == null || impUrl == null) {
            throw ParseIssue.Error(
                ParseIssue.Reason.NETWORK_MLN_MISSING_REQ_CONFIG,
                data = this
            )
        }
        return AdNetworkConfig.MLN(
            id = id,
            requestUrl = reqUrl,
            clickUrl = clkUrl,
            impressionUrl = impUrl,
            bannerRotationDelay = bannerRotationDelay ?: 30,
            timeOut = parseTimeOut(timeOut)
        )
    }
}
