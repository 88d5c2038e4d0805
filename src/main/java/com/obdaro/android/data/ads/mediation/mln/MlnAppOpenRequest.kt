/*
 * Requests app-open ads from MlnAdService and wraps each MlnAd.Open in a Response. Each response
 * is emitted only after its image has been fetched through Picasso. The Response exposes the ad's
 * call-to-action and image URL, and forwards impressions and clicks to the underlying ad.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import rx.Completable
import rx.Observable

class MlnAppOpenRequest(
        override val timeOut: Int?,
        private val adService: MlnAdService
) : AdRequest.AppOpen() {
    override val name: String
        get() = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        return adService.requestOpen(targeting)
            .map(MlnAppOpenRequest::Response)
            .flatMap { CompletablePicassoFetch.fetch(it.imageUrl).andThen(Observable.just(it)) }
    }


    class Response(
            private val openAd: MlnAd.Open
    ) : AdResponse.AppOpen {
        override val callToAction: String
            get() = openAd.callToAction

        override val imageUrl: String
            get() = openAd.imageUrl

        /**
         * This fetches the same URL that requestAd already fetched before emitting.
         */
        override fun onPrefetchAdContent(): Completable =
                CompletablePicassoFetch.fetch(imageUrl)

        override fun recordImpression(context: Context) {
            openAd.onImpression()
        }

        /**
         * clickedComponent is ignored; every click goes to the ad's own click handling with the
         * given context.
         */
        override fun handleClick(context: Context, clickedComponent: String) {
            openAd.onClick(context)
        }
    }

}
