/*
 * Parses stream placement settings and turns them into a PlacementConfig.Stream. parse
 * deserializes through the Gson context. createPlacement fills any missing phone values with 3 for
 * minimumSpacing and 2 for firstPlacement.
 */
package com.obdaro.ads.config.data.placement

import com.obdaro.ads.config.PlacementConfig
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

class StreamPlacementData(@Expose val phone: StreamSetting?)
    : PlacementConfigData.TypedPlacementSetting {

    companion object {
        /**
         * Null data, or a deserialization that returns null, gives an instance with no phone
         * settings, so the defaults apply.
         */
        @Throws(JsonSyntaxException::class)
        fun parse(context: JsonDeserializationContext, data: JsonElement?): StreamPlacementData =
            (if (data != null) context.deserialize<StreamPlacementData>(data, StreamPlacementData::class.java)
            else null)
            ?: StreamPlacementData(null)
    }

    data class StreamSetting(@Expose val minimumSpacing: Int?, @Expose val firstPlacement: Int?)

    override fun createPlacement(
        networks: List<PlacementConfig.NetworkOrderEntry>,
        targeting: Map<String, String>
    ): PlacementConfig = PlacementConfig.Stream(
        networkOrder = networks,
        targeting = targeting,
        minimumSpacing = phone?.minimumSpacing ?: 3,
        firstPlacement = phone?.firstPlacement ?: 2
    )
}
