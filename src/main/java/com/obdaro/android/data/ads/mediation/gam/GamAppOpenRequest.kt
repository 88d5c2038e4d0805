/*
 * Requests a Google Ad Manager custom native template ad for the app-open slot and turns it into
 * an app-open response. requestAd gets a base request from the shared RequestBuilder and passes
 * it, with the ad unit and template ids, to GamTemplateAdOnSubscribe. Each loaded ad goes through
 * Response.create, which extracts the call-to-action text and image URL or rejects the ad. The
 * response then prefetches that image with Picasso and forwards impressions and clicks to the
 * native ad.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamTemplateAdOnSubscribe
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Completable
import rx.Observable

internal class GamAppOpenRequest(
    override val timeOut: Int?,
    private val adUnitId: String,
    private val requestBuilder: GamAdNetwork.RequestBuilder,
    private val templateId: String,
) : AdRequest.AppOpen() {

    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        // The subscription receives this CheckedWeakRef-delegated reference, while createRequest
        // gets the context directly.
        val contextRef: Context by CheckedWeakRef(context)

        return requestBuilder.createRequest(context, targeting)
            .flatMapObservable { request ->
                GamTemplateAdOnSubscribe.create(
                    context = contextRef,
                    adUnitId = adUnitId,
                    templateId = templateId,
                    adRequest = request
                )
            }.map { Response.create(it) }
    }

    class Response internal constructor(private val nativeAd: NativeCustomFormatAd,
                                        override val callToAction: String,
                                        override val imageUrl: String) : AdResponse.AppOpen {
        companion object {
            private const val CALL_TO_ACTION_ATTR: String = "CallToAction"
            private const val IMAGE_URL_ATTR: String = "PhoneImage"

            fun create(nativeAd: NativeCustomFormatAd): Response {
                // If the ad reports no asset names, attributes is null and both checks below are
                // false, so create throws.
                val attributes: Set<String>? = nativeAd.availableAssetNames?.toSet()
                val callToAction: CharSequence? = if (attributes?.contains(CALL_TO_ACTION_ATTR) == true) {
                    nativeAd.getText(CALL_TO_ACTION_ATTR)
                } else null
                val imageUrl: String? = if (attributes?.contains(IMAGE_URL_ATTR) == true) {
                    // A missing image, a null uri or a blank string all count as absent; for
                    // example, an image whose uri is "" leaves imageUrl null.
                    val imageUriString = nativeAd.getImage(IMAGE_URL_ATTR)?.uri?.toString()
                    if (!imageUriString.isNullOrBlank()) imageUriString
                    else null
                } else null

                // Because create runs inside map, these throws turn the stream into an error
                // rather than emitting a Response; the call-to-action text is checked before the
                // image.
                if (callToAction == null) throw IllegalArgumentException("AppOpen ad is missing Call To Action text")
                if (imageUrl == null) throw IllegalArgumentException("AppOpen ad is missing image Url")
                return Response(nativeAd, callToAction.toString(), imageUrl)
            }
        }

        /**
         * The image is fetched ahead of time so it is ready once the ad is shown.
         */
        override fun onPrefetchAdContent(): Completable = CompletablePicassoFetch.fetch(imageUrl)

        override fun recordImpression(context: Context) = nativeAd.recordImpression()

        override fun handleClick(context: Context, clickedComponent: String) = nativeAd.performClick(clickedComponent)
    }

}
