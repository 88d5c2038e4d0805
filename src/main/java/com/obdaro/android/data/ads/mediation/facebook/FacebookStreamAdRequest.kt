/*
 * Requests a Facebook native ad for a stream slot and wraps each emitted NativeAd in a Response.
 * That Response keeps no view and only turns the ad into FacebookStreamData for the requested
 * layout width.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamData
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Observable

class FacebookStreamAdRequest(private val placement: String,
                              override val timeOut: Int?) : AdRequest.Stream() {

    override val name: String = placement

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        // targeting is not used; each emission from the native ad request becomes one Response.
        return FacebookNativeOnSubscribe.requestNativeAd(context, placement).map { Response(it) }
    }

    class Response(val ad: NativeAd) : AdResponse.Stream {
        override fun getStreamData(wideLayout: Boolean): StreamData {
            return FacebookStreamData(ad, wideLayout)
        }

    }


}
