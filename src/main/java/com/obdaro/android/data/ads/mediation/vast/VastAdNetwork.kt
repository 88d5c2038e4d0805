package com.obdaro.android.data.ads.mediation.vast

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.networks.vast.AdTag
import timber.log.Timber

/**
 * A video ad network that loads VAST tags
 */
class VastAdNetwork(
        tagUrl: String,
        private val prebid: PrebidHeaderNetwork?,
        private val a9: A9HeaderNetwork?
) : AdNetwork.Video {
	private val adTag = AdTag(tagUrl)

	/**
	 * Only the MEDIA context yields a pre-roll request; every other context returns null, so
	 * callers must treat null as "no request here".
	 */
	override fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Video? {
		return when (contextId) {
			ContextId.MEDIA -> VastAdRequest(adTag, prebid, a9)
			else -> null.also { Timber.d("Unable to create PreRoll request for context $contextId") }
		}
	}

	class Factory : AdManager.NetworkFactory {
		override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
			if (networkConfig is AdNetworkConfig.Vast) {
				// If headerNetworkIds is null the lookup key is null and prebid stays null; if the
				// list lacks "backfillPrebid", the lookup key is null and prebid stays null as well.
				val prebid = headerNetworks[networkConfig.headerNetworkIds?.firstOrNull { it == "backfillPrebid" }] as? PrebidHeaderNetwork
				// Same rule for "clientA9": a null id list or a list without that id gives no
				// A9 network.
				val a9 = headerNetworks[networkConfig.headerNetworkIds?.firstOrNull { it == "clientA9" }] as? A9HeaderNetwork
				return VastAdNetwork(networkConfig.url, prebid, a9)
			} else {
				// Fails fast when a non-VAST config is registered under this factory.
				throw IllegalStateException("Unable to create VAST network from config $networkConfig")
			}
		}
	}
}
