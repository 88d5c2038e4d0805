package com.obdaro.android.mln.weather.radar.barons

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import rx.Single

/**
 * [BaronsProductConfig] represented with architecture for this radar implementation.
 */
data class BaronsProductConfig(val primaryLayers: List<BaronsLayer>,
                               val secondary: List<BaronsLayer>) {

    /**
     * Gets a layer by layer code, falling back to the first primary layer
     */
    fun getPrimaryLayer(layerCode: String?): BaronsLayer =
            primaryLayers.firstOrNull { it.code == layerCode } ?: primaryLayers[0]

    /**
     * Given a set of secondary layer codes, get the set of layers
     */
    fun getEnabledSecondaryLayers(secondaryCodes: Set<String>): Set<BaronsLayer> =
            secondary.filter { it.code in secondaryCodes }.toSet()

    /**
     * This data model is represented by JSON structure of the service host
     */
    data class Data(@Expose val phone: LayerGroup?,
                    @Expose val tablet: LayerGroup?) {

        // Either list may be absent from the JSON, and getConfig treats absence as an empty list.
        data class LayerGroup(@Expose val primary: List<Layer>?,
                              @Expose val secondary: List<Layer>?)

        // Every field parsed from JSON is nullable, so BaronsLayer.tryConvert decides which
        // combinations form a usable layer.
        data class Layer(@Expose val label: String?,
                         @Expose val code: String?,
                         @Expose val config: String?,
                         @Expose val interval: Int?,
                         @Expose val frames: List<Int>?,
                         @Expose val opacity: Float?,
                         @Expose val defaultLayer: Boolean?,
                         @Expose val animate: Boolean = false,
                         @Expose val timestep: Float = 0f
        )
    }

    /**
     * getPrimaryLayer indexes primaryLayers[0], so a config whose primary list ends up empty
     * throws on lookup of an unknown code.
     */
    companion object {
        /**
         * The %s placeholder is filled with the access key, so each key has its own config file.
         */
        private const val CONFIG_URL = "https://s3.amazonaws.com/static.baron.mobile.apps/jsonConfigs_Ixrotor/%s/productConfig.json"


        /**
         * Get the appropriate config based on access key.
         * Primary layers are always marked as animated; layers that cannot be converted are dropped.
         */
        fun getConfig(network: OkNetwork, accessKey: String): Single<BaronsProductConfig> =

                network.getUrl(String.format(CONFIG_URL, accessKey))
                        .compose(OkUtil.responseAsType(Data::class.java))
                        .map {
                            // Only the phone group is read and the tablet group is ignored. A
                            // missing group or list gives an empty list. Primary layers are copied
                            // with animate = true before conversion, and layers that tryConvert
                            // rejects are dropped.
                            BaronsProductConfig(
                                    it.phone?.primary
                                            ?.mapNotNull { BaronsLayer.tryConvert(it.copy(animate = true)) }
                                            ?: emptyList(),
                                    it.phone?.secondary
                                            ?.mapNotNull { BaronsLayer.tryConvert(it) }
                                            ?: emptyList())
                        }
                        .toSingle()

    }
}
