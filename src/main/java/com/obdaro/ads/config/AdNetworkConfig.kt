/*
 * Holds each ad network's parsed settings as one immutable data class per kind. Each class passes
 * its fixed NetworkType to the sealed parent, so type always matches the class. AdManager.create
 * picks a network factory by that type, and the factory casts the config back to its own subclass,
 * as TaboolaAdNetwork.FACTORY does.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

/**
 * Ad network config types, one per [NetworkType], each with its own required/optional properties.
 * Time outs are in seconds.
 */
sealed class AdNetworkConfig(val type: NetworkType) {

    /**
     * The key that the configuration's network map and placement waterfalls use to find this
     * network.
     */
    abstract val id: String

    data class DFP(
        override val id: String,
        val adUnitId: String,
        val bannerRotationDelay: Int,
        val appOpenTemplateId: String?,
        val headerNetworkIds: List<String>?,
        val attachAdId: Boolean,
        val attachLocation: Boolean,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.DFP)

    data class MLN(
        override val id: String,
        val requestUrl: String,
        val clickUrl: String,
        val impressionUrl: String,
        val bannerRotationDelay: Int,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.MLN)

    data class Facebook(
        override val id: String,
        val placement: String,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.FACEBOOK)

    data class Nativo(
        override val id: String,
        val sectionUrls: Map<String, String>,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.NATIVO)

    /**
     * Vast is the only kind here without a timeOut.
     */
    data class Vast(
        override val id: String,
        val url: String,
        val headerNetworkIds: List<String>?
    ) : AdNetworkConfig(NetworkType.VAST)

    data class Taboola(
        override val id: String,
        val publisher: String,
        val mode: String,
        val placement: String,
        val pageType: String,
        val targetType: String,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.TABOOLA)
}
