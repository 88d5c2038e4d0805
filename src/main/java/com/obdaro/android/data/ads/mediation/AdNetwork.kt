/*
 * Declares one capability interface for each ad format, and a network implements the ones it
 * supports. Each factory method takes a context id and an optional network parameter and returns
 * the AdRequest subtype for that format. A null return means the network gives no request for that
 * context.
 */
package com.obdaro.android.data.ads.mediation

import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId

interface AdNetwork {
    interface Banner : AdNetwork {
        fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner?
    }

    interface MixedMode : AdNetwork {
        fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode?
    }

    interface Video : AdNetwork {
        fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Video?
    }

    interface Stream : AdNetwork {
        fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream?
    }

    interface Related : AdNetwork {
        fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Related?
    }

    interface AppOpen : AdNetwork {
        fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen?
    }
}
