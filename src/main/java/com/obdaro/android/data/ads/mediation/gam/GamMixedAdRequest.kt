/*
 * Turns one GAM ad unit setting into an Observable of mixed-mode ad responses: either a native ad
 * shown in an inflated stream view, or a display banner view. requestAd picks the path from the
 * Dfp parameter. Each path first has the builder make a request, and the display path also passes
 * A9 targeting and sizes. It then hands that request to an OnSubscribe factory that emits the
 * loaded ad. The nested Response classes wrap the loaded ad and pass the host's lifecycle calls to
 * the GAM view or native ad.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.obdaro.android.data.ads.networks.gam.requests.GamUnifiedNativeAdOnSubscribe
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamDisplayData
import com.obdaro.android.ui.ads.views.GamStreamAdViewHolder
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.newssynergy.farm.R
import rx.Observable
import timber.log.Timber

class GamMixedAdRequest internal constructor(
        override val timeOut: Int?,
        private val adUnitId: String,
        private val builder: GamAdNetwork.RequestBuilder,
        private val param: AdNetworkParameter.Dfp?
) : AdRequest.MixedMode() {
    override val name = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        return when (param) {
            is AdNetworkParameter.Dfp.Native -> nativeRequest(context, targeting)
            is AdNetworkParameter.Dfp.Display -> displayRequest(context, targeting, param.adSizes)
            // With no network parameter, the request falls back to a display ad with a single
            // medium-rectangle size.
            null -> displayRequest(context, targeting, listOf(AdNetworkParameter.Dfp.AdSize.RECTANGLE))
        }
    }

    private fun nativeRequest(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // The lambdas below read the context through this delegate rather than capturing the
        // Context itself; only the eager createRequest call takes context directly.
        val contextRef: Context by CheckedWeakRef(context)

        return builder
                .createRequest(context, targeting)
                .flatMapObservable { request ->
                    GamUnifiedNativeAdOnSubscribe.create(contextRef, adUnitId, request)
                }
                .doOnNext { ad ->
                    if (ad.images.firstOrNull()?.uri == null) {
                        // This ad is only logged here; the filter below then drops it, so the
                        // Observable can end without emitting any response.
                        Timber.w("DFP Stream ad response has no images associated with it %s", ad)
                    }
                }
                .filter { ad ->
                    ad.images.firstOrNull()?.uri != null
                }
                .map { nativeAd ->
                    // Inflate a stream ad view to hold the native ad
                    val adView = LayoutInflater
                            .from(contextRef)
                            .inflate(R.layout.stream_ad_view_dfp, null, false)
                    val adHolder = GamStreamAdViewHolder(adView, false)

                    // Response for the downstream consumers
                    Response.Native(adHolder, nativeAd)
                }
    }

    private fun displayRequest(
            context: Context,
            targeting: AdTargeting,
            adSizes: List<AdNetworkParameter.Dfp.AdSize>
    ): Observable<AdResponse.Mixed> {
        val contextRef: Context by CheckedWeakRef(context)

        // Map to dfp's AdSize
        val list = adSizes.map { size ->
            when (size) {
                // The when is exhaustive over the enum, so adding a size constant will not compile
                // until it is mapped here; RECTANGLE becomes the 300x250 MEDIUM_RECTANGLE.
                AdNetworkParameter.Dfp.AdSize.BANNER -> AdSize.BANNER
                AdNetworkParameter.Dfp.AdSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            }
        }

        // createRequestWithA9 yields a single value, which is turned into an Observable so it can
        // be flatMapped into the view-loading stream.
        return builder
                .createRequestWithA9(context, targeting, list)
                .toObservable()
                .flatMap { request ->
                    GamAdViewOnSubscribe.create(contextRef, adUnitId, list, request)
                }
                .map { adView -> Response.Display(adView) }
    }

    sealed class Response : AdResponse.Mixed {
        class Native(
                private val holder: GamStreamAdViewHolder,
                private val nativeAd: NativeAd
        ) : Response() {
            override val adView: View
                get() = holder.itemView
            /**
             * Native ads are drawn in the app's own stream layout, so they need no disclaimer and
             * may be resized, unlike Display.
             */
            override val requiresDisclaimer = false
            override val isResizeable = true

            /**
             * Starts false and is set only after the first full bind, so the holder is filled at
             * most once for each Response.
             */
            private var isBound = false

            override fun setTint(tint: Int) {
                holder.setTint(tint)
            }

            override fun onResume() {
                // Don't rebind views if re-showing the view
                if (isBound) {
                    return
                }

                // Update holder with ad content
                holder.setHeadline(nativeAd.headline)
                holder.setBody(nativeAd.body)
                holder.setCallToAction(nativeAd.callToAction)
                holder.setAdvertiser(nativeAd.advertiser)

                // Register view with GAM SDK
                holder.setNativeAd(nativeAd)
                // Later onResume calls return early, which keeps the views from being rebound and
                // the ad from being registered again.
                isBound = true
            }

            /**
             * The native ad has no pause hook to call, so pausing does nothing.
             */
            override fun onPause() {}
            /**
             * Only the NativeAd is destroyed; the inflated holder view is left to its owner.
             */
            override fun onDestroy() = nativeAd.destroy()

            override fun getStreamData(wideLayout: Boolean): StreamData {
                return GamAdStreamData.fromUnifiedNativeAd(nativeAd, wideLayout)
            }
        }

        class Display(override val adView: AdManagerAdView) : Response() {
            /**
             * Banners are fixed-size GAM views, so they need a disclaimer and cannot be resized.
             */
            override val requiresDisclaimer = true
            override val isResizeable = false

            /**
             * A banner's content is drawn by GAM, so tint is ignored.
             */
            override fun setTint(tint: Int) {}
            override fun onResume() = adView.resume()
            override fun onPause() = adView.pause()
            override fun onDestroy() = adView.destroy()

            override fun getStreamData(wideLayout: Boolean): StreamData {
                // Uses the ad unit id held by the loaded view rather than this request's adUnitId.
                val adId = adView.adUnitId
                return GamAdStreamDisplayData(adView, adId, wideLayout)
            }
        }
    }
}
