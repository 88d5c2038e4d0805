/*
 * Requests a standard banner-size ad from Google Ad Manager and wraps the loaded AdManagerAdView
 * as a banner response. The base request from the RequestBuilder is enriched first with Prebid and
 * then with A9 for the same size list, and the enriched request reaches GamAdViewOnSubscribe,
 * which loads the view. The response exposes that view and forwards resume, pause and destroy to
 * it.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.view.View
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable

internal class GamBannerRequest(private val contextId: ContextId,
                                override val timeOut: Int?,
                                private val adUnitId: String,
                                private val builder: GamAdNetwork.RequestBuilder,
                                private val rotationDelay: Int) : AdRequest.Banner() {
    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        val contextRef: Context by CheckedWeakRef(context)
        // One list is shared by both bidding steps and the view load, so all of them ask for the
        // same banner size.
        val sizes: List<AdSize> = listOf(AdSize.BANNER)
        return builder.createRequest(context, targeting)
            .flatMap { builder.createRequestWithPrebid(contextId, it, sizes) }
            .flatMap { builder.createRequestWithA9(context, it, sizes) }
            .flatMapObservable { request ->
                GamAdViewOnSubscribe.create(
                    contextRef,
                    adUnitId,
                    sizes,
                    request)
            }.map { Response(it, adUnitId, rotationDelay) }
    }

    internal class Response(private val publisherView: AdManagerAdView,
                            override val debugId: String,
                            override val bannerRotationDelay: Int) : AdResponse.Banner {
        override val adView: View
            get() = publisherView

        /**
         * The holder of the response must drive these lifecycle calls itself.
         */
        override fun onResume() = publisherView.resume()

        override fun onPause() = publisherView.pause()

        override fun onDestroy() = publisherView.destroy()
    }
}
