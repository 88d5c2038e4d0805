/*
 * Closed hierarchy of per-network ad parameters where each subclass fixes its networkType, for
 * example DFP for Display and Native.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

sealed class AdNetworkParameter(val networkType: NetworkType) {
    sealed class Dfp: AdNetworkParameter(NetworkType.DFP) {
        data class Display constructor(val adSizes: List<AdSize>) : Dfp()

        object Native: Dfp()

        enum class AdSize {
            BANNER,
            RECTANGLE
        }
    }
}
