/*
 * Turns the deserialized A9 android block into a HeaderNetworkConfig.A9 for the given id. It
 * returns null when the platform uuid is missing and throws a parse error when no slot key parses
 * to an ad size.
 */
package com.obdaro.ads.config.data.headerbid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.filterNotNullEntries
import com.google.gson.annotations.Expose

/**
 * Object to parse the android device object from JSON in A9 Headerbid
 */
internal data class DeviceA9Data(
    @Expose
    val android: A9Data?
) : HeaderNetworkData.TypedHeaderNetworkData {
    @Throws(ParseIssue.Error::class)
    override fun createConfig(id: String): HeaderNetworkConfig? {
        // A null or blank platform_uuid gives null rather than an error, so no issue is recorded
        // for the entry.
        val uuid = android?.platform_uuid.takeIf { !it.isNullOrBlank() } ?: return null
        // Entries removed by filterNotNullEntries and keys rejected by AdSize.parse are dropped.
        // If two keys parse to the same size, toMap keeps the last value. A missing or fully
        // dropped map throws HEADER_EMPTY_A9_CONFIG.
        val sizes =
            android?.slots
                ?.asSequence()
                ?.filterNotNullEntries()
                ?.mapNotNull { (key, value) ->
                    HeaderNetworkConfig.A9.AdSize.parse(key)
                        ?.let { it to value }
                }
                ?.toMap()
                .takeUnless(Map<*, *>?::isNullOrEmpty)
                ?: throw ParseIssue.Error(ParseIssue.Reason.HEADER_EMPTY_A9_CONFIG)
        return HeaderNetworkConfig.A9(id, uuid, sizes)
    }

    /**
     * Gson fills these by field name, so renaming a property changes the JSON key it reads.
     */
    data class A9Data(
        @Expose
        val platform_uuid: String?,
        @Expose
        val slots: Map<String, String>?
    )
}
