/*
 * Turns a GAM stream ad slot into an Observable of stream responses, taking either a native path
 * or a display path depending on the Dfp parameter. The native path builds a request, loads a
 * unified native ad, drops ads whose first image has no URI, and wraps the rest in Response. The
 * display path maps the configured sizes to Google AdSize values, builds a request that includes
 * A9, loads an ad view and wraps it as GamMixedAdRequest.Response.Display. The context is read
 * through the CheckedWeakRef delegate rather than being captured directly by the stream lambdas.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.obdaro.android.data.ads.networks.gam.requests.GamUnifiedNativeAdOnSubscribe
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.nativead.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable
import rx.Observable
import timber.log.Timber

class GamStreamAdRequest internal constructor(
        override val timeOut: Int?,
        private val adUnitId: String,
        private val builder: GamAdNetwork.RequestBuilder,
        private val param: AdNetworkParameter.Dfp?
) : AdRequest.Stream() {

    /**
     * The request is identified by its ad unit id.
     */
    override val name = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)
        // A missing parameter takes the native path, the same as an explicit Native parameter.
        return when (param) {
            is AdNetworkParameter.Dfp.Native -> nativeRequest(contextRef, targeting)
            is AdNetworkParameter.Dfp.Display -> displayRequest(contextRef, targeting, param.adSizes)
            null -> nativeRequest(contextRef, targeting)
        }
    }

    private fun nativeRequest(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)
        return builder.createRequest(context, targeting)
                .flatMapObservable { GamUnifiedNativeAdOnSubscribe.create(contextRef, adUnitId, it) }
                .doOnNext {
                    // The warning is logged for every emitted ad, including those the following
                    // filter then drops.
                    val imageUri = it.images.firstOrNull()?.uri
                    if (imageUri == null) Timber.w("DFP Stream ad response has no images associated with it %s", it)
                }
                .filter {
                    val imageUri = it.images.firstOrNull()?.uri
                    imageUri != null
                }
                .map(::Response)

    }

    private fun displayRequest(
            context: Context,
            targeting: AdTargeting,
            adSizes: List<AdNetworkParameter.Dfp.AdSize>
    ): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)
        // BANNER maps to AdSize.BANNER and RECTANGLE to MEDIUM_RECTANGLE. The list keeps the
        // configured order and is passed both to the request builder and to the ad view.
        val requestTargets = adSizes.map {
            when (it) {
                AdNetworkParameter.Dfp.AdSize.BANNER -> AdSize.BANNER
                AdNetworkParameter.Dfp.AdSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            }
        }
        // The built request is turned into an Observable, and each emitted request is flatMapped
        // into an ad-view load for the same unit and sizes.
        return builder
                .createRequestWithA9(context, targeting, requestTargets).toObservable()
                .flatMap { GamAdViewOnSubscribe.create(contextRef, adUnitId, requestTargets, it) }
                .map(GamMixedAdRequest.Response::Display)
    }

    /**
     * A stream response backed by a native ad that must have an image; the image URL is resolved
     * once, at construction.
     */
    class Response(private val nativeAd: NativeAd) :
            AdResponse.Stream,
            AdResponse.Prefetchable {
        /**
         * error() throws IllegalStateException, so constructing a Response for an ad with no first
         * image URI fails immediately.
         */
        private val imageUrl = (nativeAd.images.firstOrNull()?.uri ?: error("Stream Ad must have valid image asset"))
                .toString()

        /**
         * The wideLayout flag is passed straight through to GamAdStreamData.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData =
                GamAdStreamData.fromUnifiedNativeAd(nativeAd, wideLayout)

        /**
         * Prefetching fetches the image URL stored at construction through Picasso, so content is
         * warmed before display.
         */
        override fun onPrefetchAdContent(): Completable = CompletablePicassoFetch.fetch(imageUrl)

    }

}
