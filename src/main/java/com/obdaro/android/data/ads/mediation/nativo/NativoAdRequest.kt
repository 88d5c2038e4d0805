/*
 * Requests a Nativo stream ad for the section URL configured for the targeting's subcategory, and
 * wraps the SDK's NtvAdData for the stream adapter. Before each request, Nativo developer logs are
 * set to match the session's debug mode. Ads without content become a PlaceholderResponse, which
 * the mediator can tell apart from filled ads, but which still renders through the same Response.
 */
package com.obdaro.android.data.ads.mediation.nativo

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.nativo.NativoOnSubscribe
import com.obdaro.android.data.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.session.MLNSession
import com.ixrotor.android.mln.streams.adapter.StreamData
import net.nativo.sdk.ntvcore.NtvAdData
import rx.Observable

class NativoAdRequest(
    private val sectionUrlMap: Map<String, String>,
    override val timeOut: Int?
) : AdRequest.Stream() {

    override val name: String = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        // Logging follows the session's debug flag on each request, so a change in debug mode
        // takes effect on the next ad.
        MLNSession.getExistingInstance(context).apply { NativoAdNetwork.isLoggingEnabled = inDebugMode() }
        // If no URL is mapped for the subcategory id, the result is an error Observable rather
        // than a thrown exception. For example, a map holding only "12" with subcategoryId "7"
        // emits the IllegalStateException below.
        return sectionUrlMap[targeting.subcategoryId]
            ?.let {
                NativoOnSubscribe.requestAd(context, it)
                    .map {
                        // Content availability alone decides between a real response and a
                        // placeholder; both wrap the same ad data.
                        if (it.isAdContentAvailable) {
                            Response(it)
                        } else {
                            PlaceholderResponse(Response(it))
                        }
                    }
            }
            ?: Observable.error(
                IllegalStateException(
                    "Unable to request Nativo ad, No section url defined for subcategory id ${targeting.subcategoryId}"
                )
            )
    }

    class PlaceholderResponse(val adResponse: Response) : AdResponse.Stream, AdMediator.Placeholder {
        override fun getStreamData(wideLayout: Boolean): StreamData =
            adResponse.getStreamData(wideLayout)
    }

    class Response(
        val nativoAd: NtvAdData
    ) : AdResponse.Stream {

        override fun getStreamData(wideLayout: Boolean): StreamData =
            NativoStreamData(nativoAd, wideLayout)

    }

}
