package com.obdaro.ads.config.data

import com.obdaro.ads.config.data.headerbid.HeaderNetworkData
import com.obdaro.ads.config.data.network.AdNetworkData
import com.obdaro.ads.config.data.placement.PlacementConfigData
import com.google.gson.annotations.Expose

/**
 * Root of the ad configuration file; placements are keyed by context id, then by placement id.
 */
internal data class AdConfigData(
    @Expose val headerNetworks: List<HeaderNetworkData>?,
    @Expose val networks: List<AdNetworkData>?,
    @Expose val placements: Map<String?, Map<String?, PlacementConfigData?>?>?
)
