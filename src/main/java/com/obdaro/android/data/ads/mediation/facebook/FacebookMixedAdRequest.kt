/*
 * Requests a Facebook native ad for an article slot and wraps it in a response that owns an
 * inflated ad view. requestAd maps each emitted NativeAd to a Response holding a
 * FacebookStreamAdViewHolder built over stream_ad_view_facebook. The ad is bound to the holder
 * only in onResume, so the view shows nothing until the owner resumes the response.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamAdViewHolder
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamData
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.newssynergy.farm.R
import rx.Observable

class FacebookMixedAdRequest(private val placementId: String,
                             override val timeOut: Int?) : AdRequest.MixedMode() {

    override val name: String = placementId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // The map lambda reads contextRef rather than context, so inflation uses whatever the
        // delegate returns at emission time.
        val contextRef by CheckedWeakRef(context)

        return FacebookNativeOnSubscribe.requestNativeAd(context, placementId).map {

            // Inflated with no parent and without attaching, so whoever takes adView must add it
            // to a container.
            val view = LayoutInflater.from(contextRef).inflate(R.layout.stream_ad_view_facebook, null, false)

            Response(FacebookStreamAdViewHolder(view, false), it)
        }
    }

    class Response(private val holder: FacebookStreamAdViewHolder,
                   val ad: NativeAd) : AdResponse.Mixed {

        override val isResizeable: Boolean = true
        override val requiresDisclaimer: Boolean = false

        override fun setTint(tint: Int) {
            holder.setTint(tint)
        }

        /**
         * The ad is bound again on every resume; onPause and onDestroy leave the holder unchanged.
         */
        override fun onResume() {
            holder.setNativeAd(ad)
        }

        override fun onPause() {
        }

        override fun onDestroy() {
        }

        override val adView: View get() {
            return holder.itemView
        }

        /**
         * Built from the ad alone, so it does not depend on the holder or its view.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData {
            return FacebookStreamData(ad, wideLayout)
        }

    }


}
