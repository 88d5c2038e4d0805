/*
 * Models an ad placement's configuration as a closed set of variants, each with an ordered network
 * list and a string targeting map. Stream adds two integer spacing settings, and NONE returns
 * empty collections instead of nulls.
 */
package com.obdaro.ads.config

sealed class PlacementConfig {

    abstract val networkOrder: List<NetworkOrderEntry>
    abstract val targeting: Map<String, String>

    data class Stream(
        override val networkOrder: List<NetworkOrderEntry>,
        override val targeting: Map<String, String>,
        val minimumSpacing: Int,
        val firstPlacement: Int
    ) : PlacementConfig()

    data class Other(
        override val networkOrder: List<NetworkOrderEntry>,
        override val targeting: Map<String, String>
    ) : PlacementConfig()

    object NONE : PlacementConfig() {
        override val networkOrder: List<NetworkOrderEntry>
            get() = emptyList()
        override val targeting: Map<String, String>
            get() = emptyMap()
    }

    /**
     * requestParameter may be null, so an entry can name a network without any AdNetworkParameter
     * attached.
     */
    data class NetworkOrderEntry(
        val id: String,
        val requestParameter: AdNetworkParameter?
    )
}
