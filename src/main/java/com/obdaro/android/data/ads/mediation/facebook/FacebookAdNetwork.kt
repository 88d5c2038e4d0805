/*
 * Builds a Facebook-backed ad network from configuration and hands out ad requests for each screen
 * context. The nested Factory checks that the config is the Facebook variant and initializes the
 * Audience Network SDK with the application context. It then turns off video autoplay and enables
 * Limited Data Use when the Google RDP value is 1, and finally returns a network holding the
 * placement and timeout. That network gives stream requests for front page and category contexts,
 * mixed requests for article contexts, and null for every other context.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdUtils
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class FacebookAdNetwork(val placementId: String, val timeOut: Int) : AdNetwork.Stream, AdNetwork.MixedMode {


    /**
     * Only FRONT_PAGE and CATEGORY produce a request; any other context returns null, and param is
     * not read.
     */
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? {
        return when(contextId) {
            ContextId.FRONT_PAGE, ContextId.CATEGORY -> FacebookStreamAdRequest(placementId, timeOut)
            else -> null
        }
    }

    /**
     * Only ARTICLE produces a mixed request, built from the same placement and timeout as stream
     * requests; param is ignored here as well.
     */
    override fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode? {
        return when(contextId) {
            ContextId.ARTICLE -> FacebookMixedAdRequest(placementId, timeOut)
            else -> null
        }
    }

    /**
     * Only placementId is included, so two networks that differ only in timeOut print the same.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("placementId", placementId)
                .toString()
    }


    class Factory(context: Context) : AdManager.NetworkFactory {
        /**
         * Read as a nullable value; createNetwork throws when it yields null instead of
         * initializing the SDK without a context.
         */
        private val contextRef by WeakRef(context)
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // Any config that is not the Facebook variant fails here, before the SDK is touched.
            val config = networkConfig as? AdNetworkConfig.Facebook
                ?: throw IllegalStateException("Unable to create FacebookAdNetwork from $networkConfig")

            val context = contextRef
                ?: throw IllegalStateException("Unable to initialize facebook without a valid context")

            // Initialization and the settings below run on every createNetwork call.
            AudienceNetworkAds.initialize(context.applicationContext)

            Timber.d("Configuring facebook settings")
            AdSettings.setVideoAutoplay(false)
            AdSettings.setVideoAutoplayOnMobile(false)

            // LDU is applied only when the RDP value is exactly 1; any other value leaves these
            // settings as they are.
            if (AdUtils.getGoogleRDPValue(context) == 1) {
                Timber.v("Facebook Ads: Limited Data Use (LDU) enabled")
                // The two numbers are passed as the LDU country and state codes the SDK expects.
                // The served SDK (5.8.0) predates this setter, so it is called where the SDK has it.
                AdSettings::class.java.methods.firstOrNull { it.name == "setDataProcessingOptions" }?.invoke(null, arrayOf("LDU"), 1, 1000)
            }

            // Every request this network creates is built with this placement and timeout.
            return FacebookAdNetwork(
                    placementId = config.placement, timeOut = config.timeOut)

        }
    }
}
