/*
 * Reads one header network entry. Its type name selects the typed payload class that Gson
 * deserializes the config element into, and that payload then builds the HeaderNetworkConfig.
 * Missing fields, ParseIssue.Error and JsonSyntaxException are recorded in the shared ParseState
 * and become a null result.
 */
package com.obdaro.ads.config.data.headerbid

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

/**
 * Wrapper object to parse json objects of type HeaderNetwork
 */
internal data class HeaderNetworkData(
    @Expose
    val id: String?,
    @Expose
    val type: String?,
    @Expose
    val config: JsonElement?
) {
    fun parse(state: AdGsonAdapter.ParseState): HeaderNetworkConfig? {
        // An unknown or wrongly cased name makes valueOf throw. It is mapped to null, so it is
        // reported like a missing type.
        val headerType = try {
            type?.let { HeaderNetworkType.valueOf(it) }
        } catch (e: IllegalArgumentException) {
            null
        }
        val idValue = id
        if (headerType != null && idValue != null) {
            if (config == null) {
                state.addIssue(ParseIssue.Reason.HEADER_MISSING_CONFIG, this)
            } else {
                return try {
                    // The when has no else branch, so adding a HeaderNetworkType constant forces a
                    // new branch here.
                    val data: TypedHeaderNetworkData = when (headerType) {
                        HeaderNetworkType.A9 -> state.context.deserialize(
                            config,
                            DeviceA9Data::class.java
                        )
                        HeaderNetworkType.PREBID -> state.context.deserialize(
                            config,
                            DevicePreBidData::class.java
                        )
                    }
                    // A null from createConfig means a required field was absent, and it adds no
                    // issue here.
                    data.createConfig(idValue)
                } catch (e: ParseIssue.Error) {
                    state.addIssue(e)
                    null
                } catch (e: JsonSyntaxException) {
                    state.addIssue(e, config)
                    null
                }
            }
        } else {
            // Covers a null id, a null type and an unrecognized type alike.
            state.addIssue(ParseIssue.Reason.HEADER_MISSING_TYPE_OR_ID, this)
        }
        return null
    }

    /**
     * createConfig returns null to skip an entry silently and throws ParseIssue.Error to report a
     * problem.
     */
    internal interface TypedHeaderNetworkData {
        @Throws(ParseIssue.Error::class)
        fun createConfig(id: String): HeaderNetworkConfig?
    }
}
