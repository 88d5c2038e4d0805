/*
 * Builds an AdNetworkConfig.Nativo from the section URL map under sectionUrls.android, rejecting
 * bad input in two stages that report different ParseIssue reasons.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.filterNotNull
import com.google.gson.annotations.Expose

internal data class NativoData(
    @Expose val sectionUrls: SectionUrls?,
    @Expose val timeOut: String?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(
        id: String,
        headerNetworks: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig {
        // True when sectionUrls or its android map is null, or when the map has no entries, so the
        // !! calls below never meet null.
        if (sectionUrls?.android.isNullOrEmpty()) {
            throw ParseIssue.Error(
                ParseIssue.Reason.NETWORK_NATIVO_MISSING_REQ_CONFIG,
                data = this
            )
        }
        val urls = sectionUrls!!.android!!.filterNotNull()
        // A non-empty map can still yield nothing after filterNotNull, and that case gets its own
        // reason.
        if (urls.isEmpty()) throw ParseIssue.Error(
            ParseIssue.Reason.NETWORK_NATIVO_MISSING_SECTION_URLS,
            data = this
        )
        return AdNetworkConfig.Nativo(
            id = id,
            sectionUrls = urls,
            timeOut = parseTimeOut(timeOut)
        )
    }

    data class SectionUrls(
        @Expose val android: Map<String, String>?
    )
}
