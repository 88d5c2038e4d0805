/*
 * Builds a HeaderNetworkConfig.PREBID from the deserialized Prebid android block. Four string
 * fields must all be present and non-blank, or the result is null with no error. The slot map must
 * yield at least one parsed ad size, or a HEADER_EMPTY_PREBID_CONFIG error is thrown.
 */
package com.obdaro.ads.config.data.headerbid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.filterNotNullEntries
import com.google.gson.annotations.Expose

/**
 * Object to parse the android device object from JSON in Prebid Headerbidding
 */
internal data class DevicePreBidData(
    @Expose
    val android: PreBidData?
) : HeaderNetworkData.TypedHeaderNetworkData {
    override fun createConfig(id: String): HeaderNetworkConfig? {
        // The checks stop at the first null or blank field. For example, with account_id set but
        // host blank, store_id and store_url are never read.
        val accountId = android?.account_id.takeIf {
            !it.isNullOrBlank()
        } ?: return null
        val host = android?.host.takeIf {
            !it.isNullOrBlank()
        } ?: return null
        val storeId = android?.store_id.takeIf {
            !it.isNullOrBlank()
        } ?: return null
        val storeUrl = android?.store_url.takeIf {
            !it.isNullOrBlank()
        } ?: return null
        // Slot keys go through PrebidAdSizeParser, not the A9 AdSize parser. Unparseable keys are
        // dropped, and toMap keeps the last value when two keys map to the same size.
        val sizes = android?.slots?.asSequence()
            ?.filterNotNullEntries()
            ?.mapNotNull { (key, value) ->
                HeaderNetworkConfig.PREBID.PrebidAdSizeParser.parse(key)?.let {
                    it to value
                }
            }?.toMap()
            .takeUnless(Map<*, *>?::isNullOrEmpty) ?: throw ParseIssue.Error(
            ParseIssue.Reason.HEADER_EMPTY_PREBID_CONFIG
        )
        // The id comes from the enclosing HeaderNetworkData entry, not from the Prebid block.
        return HeaderNetworkConfig.PREBID(
            id, accountId, host, storeId, storeUrl, sizes
        )
    }
}
