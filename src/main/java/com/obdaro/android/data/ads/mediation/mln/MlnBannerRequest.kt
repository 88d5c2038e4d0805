/*
 * Requests a banner from MlnAdService and turns each returned ad into a Response that owns a newly
 * built MlnBannerView. The ad is bound to that view on the main thread, and the Response is
 * emitted only after binding completes. Once emitted, the Response forwards resume, pause and
 * destroy to the view, and adView throws after destroy. If the subscriber goes away before a
 * Response is emitted, the view is destroyed on the main looper so it does not stay alive.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.data.ads.networks.mln.MlnBannerView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers

class MlnBannerRequest(
    override val timeOut: Int?,
    private val service: MlnAdService,
    private val rotationDelay: Int
) : AdRequest.Banner() {
    override val name: String = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        val contextRef by CheckedWeakRef(context)
        // Results are moved to the main thread before create runs, because create builds an
        // Android view from the context.
        return service.requestBanner(targeting)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { Response.create(contextRef, it, rotationDelay).toObservable() }
    }

    class Response(
        private val bannerView: MlnBannerView,
        override val debugId: String,
        override val bannerRotationDelay: Int
    ) : AdResponse.Banner {

        /**
         * Once onDestroy has run, reading adView throws, so callers must drop the view reference
         * when they destroy the response.
         */
        override val adView: View
            get() = if (isDestroyed) {
                throw IllegalStateException("Unable to get adview after its been destroyed")
            } else {
                bannerView
            }

        private var isDestroyed = false

        override fun onResume() {
            bannerView.onResume()
        }

        override fun onPause() {
            bannerView.onPause()
        }

        override fun onDestroy() {
            // The flag is set before the view is torn down, so any adView access from then on
            // fails instead of returning a destroyed view.
            isDestroyed = true
            bannerView.destroy()
        }

        companion object {
            fun create(context: Context, bannerAd: MlnAd.Banner, rotationDelay: Int): Single<Response> {
                val response = Response(MlnBannerView(context), bannerAd.debugId, rotationDelay)
                // Records whether the Response reached the subscriber; after success the
                // subscriber owns it and must call onDestroy itself.
                var delivered = false
                return response.bannerView
                    .setAd(bannerAd)
                    .andThen(Single.just(response))
                    .doOnSuccess { delivered = true }
                    .doOnUnsubscribe {
                        // Without a delivered Response nobody else can destroy the view, so it is
                        // destroyed here. The call is posted to the main looper because
                        // unsubscription may happen on another thread.
                        if (!delivered) Handler(Looper.getMainLooper()).post { response.onDestroy() }
                    }
            }
        }
    }
}
