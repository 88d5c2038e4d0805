/*
 * Creates MLN banner, app-open and stream requests that all share one MlnAdService and one
 * timeout. For each ContextId it decides whether it supports that kind of request, and returns
 * null with a debug log when it does not. The param argument is ignored by all three creators. The
 * Factory builds the service from the MLN config's request, impression and click URLs over the
 * given OkNetwork. It then creates the network with the config's banner rotation delay and
 * timeout.
 */
package com.obdaro.android.data.ads.mediation.mln

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.mlndata.network.OkNetwork
import timber.log.Timber

class MlnAdNetwork(
        private val adService: MlnAdService,
        private val rotationDelay: Int,
        private val timeOut: Int
) : AdNetwork.Banner, AdNetwork.AppOpen, AdNetwork.Stream {

    /**
     * A banner request is offered for every context except APP_OPEN and MEDIA, and every banner
     * request uses the same rotation delay.
     */
    override fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner? {
        return when (contextId) {
            ContextId.APP_OPEN -> null
            ContextId.MEDIA -> null
            else -> MlnBannerRequest(timeOut, adService, rotationDelay)
        }.also {
            // also leaves the chosen value unchanged and only adds a log entry when nothing was
            // created.
            if (it == null) Timber.d("Unable to create banner request for %s", contextId)
        }
    }

    /**
     * Only the APP_OPEN context gets an app-open request.
     */
    override fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen? {
        return when (contextId) {
            ContextId.APP_OPEN -> MlnAppOpenRequest(timeOut, adService)
            else -> null
        }.also {
            if (it == null) Timber.d("Unable to create native request for contextId %s", contextId)
        }
    }


    /**
     * FRONT_PAGE gets the BOX stream type and CATEGORY gets FEED; every other context has no MLN
     * stream ad.
     */
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? {
        return when (contextId) {
            ContextId.FRONT_PAGE -> MlnStreamRequest(timeOut, adService, MlnStreamRequest.StreamType.BOX)
            ContextId.CATEGORY -> MlnStreamRequest(timeOut, adService, MlnStreamRequest.StreamType.FEED)
            else -> null
        }.also {
            if (it == null) Timber.d("Unable to create stream request for contextId %s", contextId)
        }
    }

    class Factory(private val network: OkNetwork) : AdManager.NetworkFactory {
        override fun createNetwork(
                networkConfig: AdNetworkConfig,
                headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork? {
            // A config of the wrong type throws IllegalStateException with the config in the
            // message. Because of this, createNetwork either returns a network or throws, and
            // never returns null.
            val config = networkConfig as? AdNetworkConfig.MLN
                            ?: error("Unable to cast network config to MLN $networkConfig")
            val adService = MlnAdService(
                    network, requestUrl = config.requestUrl,
                    impressionUrl = config.impressionUrl,
                    clickUrl = config.clickUrl
            )
            return MlnAdNetwork(adService, config.bannerRotationDelay, config.timeOut)
        }
    }

}
