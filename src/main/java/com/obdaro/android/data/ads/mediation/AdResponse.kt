package com.obdaro.android.data.ads.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable

/**
 * Groups the interfaces that filled ads expose to the display side, one per format. Banner,
 * Related and Mixed ads are view-backed WebAds whose pause, resume and destroy calls are passed on
 * to them by callers. Mixed ads also supply stream data and tinting. Video carries only a VAST tag
 * URI, and AppOpen ads can be prefetched and record their own impressions and clicks.
 */
object AdResponse {

    interface Related : WebAd

    interface Banner : WebAd {
        val bannerRotationDelay : Int

        /**
         * An optional identifier for QA debugging purposes. Can be any string value.
         */
        val debugId: String
    }

    interface Stream {
        fun getStreamData(wideLayout: Boolean): StreamData
    }

    interface Mixed : WebAd, Stream {
        val requiresDisclaimer: Boolean
        val isResizeable: Boolean
        fun setTint(tint: Int)
    }

    interface Video {
        val vastTagUri: Uri
    }

    interface WebAd {

        val adView: View

        fun onPause()
        fun onResume()
        fun onDestroy()
    }

    interface AppOpen: Prefetchable {

        val imageUrl: String
        val callToAction: String

        fun recordImpression(context: Context)

        fun handleClick(context: Context, clickedComponent: String)
    }

    interface Prefetchable {
        /**
         * Returns a Completable so callers can wait for the ad's content to be fetched before
         * showing it.
         */
        fun onPrefetchAdContent(): Completable
    }
}
