package com.obdaro.android.data.ads.mediation

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import timber.log.Timber

/**
 * Builds the ad mediators of each placement from the configuration: the placement's network
 * order becomes the waterfall, each entry requested from the network of that id.
 */
class AdManager private constructor(
    private val config: AdConfiguration,
    private val networks: Map<String, AdNetwork>
) {

    /** Creates the ad network of a config; null when the network can't serve any ad. */
    fun interface NetworkFactory {
        fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork?
    }

    fun interface HeaderNetworkFactory {
        fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork
    }

    /** The factories, by type, that [create] uses; a type without a factory gets no network. */
    class Factories {
        val headerFactories = mutableMapOf<HeaderNetworkType, HeaderNetworkFactory>()
        val networkFactories = mutableMapOf<NetworkType, NetworkFactory>()
    }

    companion object {

        /**
         * Creates the header networks, then the ad networks (which may use them). A network whose
         * factory is missing or fails is left out, so its placements skip it.
         */
        @JvmStatic
        fun create(config: AdConfiguration, setup: Factories.() -> Unit): AdManager {
            val factories = Factories().apply(setup)
            val headerNetworks = config.headerNetworks.mapNotNull { (id, headerConfig) ->
                build(id, factories.headerFactories[headerConfig.type]) { it.createHeaderNetwork(headerConfig) }
                    ?.let { id to it }
            }.toMap()
            val networks = config.adNetworks.mapNotNull { (id, networkConfig) ->
                build(id, factories.networkFactories[networkConfig.type]) { it.createNetwork(networkConfig, headerNetworks) }
                    ?.let { id to it }
            }.toMap()
            Timber.d("Ads -> created header networks %s and networks %s", headerNetworks.keys, networks.keys)
            return AdManager(config, networks)
        }

        private inline fun <F, N> build(id: String, factory: F?, create: (F) -> N?): N? =
            if (factory == null) {
                Timber.w("Ads -> no factory for network %s", id)
                null
            } else try {
                create(factory)
            } catch (e: Exception) {
                Timber.w(e, "Ads -> unable to create network %s", id)
                null
            }
    }

    fun createBannerMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Banner> =
        createMediator(contextId, PlacementId.BANNER, targeting) { network: AdNetwork.Banner, param ->
            network.createBannerRequest(contextId, param)
        }

    fun createStreamMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Stream> =
        createMediator(contextId, PlacementId.IN_STREAM, targeting) { network: AdNetwork.Stream, param ->
            network.createStreamRequest(contextId, param)
        }

    fun createAppOpenMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.AppOpen> =
        createMediator(contextId, PlacementId.APP_OPEN, targeting) { network: AdNetwork.AppOpen, param ->
            network.createAppOpenRequest(contextId, param)
        }

    fun createVideoMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Video> =
        createMediator(contextId, PlacementId.VIDEO, targeting) { network: AdNetwork.Video, param ->
            network.createVideoRequest(contextId, param)
        }

    fun createFoldMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.FOLD, targeting)

    fun createFooterMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.FOOTER, targeting)

    fun createBottomMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.BOTTOM, targeting)

    fun createRelatedMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Related> =
        createMediator(contextId, PlacementId.RELATED, targeting) { network: AdNetwork.Related, param ->
            network.createRelatedRequest(contextId, param)
        }

    private fun createMixedMediator(contextId: ContextId, placementId: PlacementId, targeting: AdTargeting) =
        createMediator(contextId, placementId, targeting) { network: AdNetwork.MixedMode, param ->
            network.createMixedRequest(contextId, param)
        }

    /**
     * The waterfall keeps the placement's network order; entries whose network is unknown, can't
     * serve this ad type or declines the context are skipped. The placement's targeting, context
     * and type are added to the targeting's advice.
     */
    private inline fun <reified N : AdNetwork, AD : Any> createMediator(
        contextId: ContextId,
        placementId: PlacementId,
        targeting: AdTargeting,
        createRequest: (N, AdNetworkParameter?) -> AdRequest<AD>?
    ): AdMediator<AD> {
        val placement = config.getPlacement(contextId, placementId)
        val waterfall = placement.networkOrder.mapNotNull { entry ->
            (networks[entry.id] as? N)?.let { createRequest(it, entry.requestParameter) }
        }
        return AdMediator(waterfall, targeting.withAdvice(contextId, placementId, placement.targeting))
    }
}
