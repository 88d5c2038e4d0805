/*
 * Sends tracking requests for an ad's impression and clicks and logs only whether each succeeded
 * or failed. Every request's subscription is added to one CompositeSubscription.
 */
package com.obdaro.android.data.ads.networks.mln

import com.obdaro.mlndata.network.OkNetwork
import rx.lang.kotlin.addTo
import rx.lang.kotlin.subscribeBy
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class MlnAdTracker(
        private val network: OkNetwork,
        private val impressionUrl: String,
        private val clickUrl: String
) {
    private val subscription = CompositeSubscription()

    /**
     * The flag is set right after the impression request starts, not when it completes, so an
     * impression is never re-sent even if the first attempt failed.
     */
    private var impressionSent: Boolean = false

    fun sendImpression() {
        if (!impressionSent) {
            Timber.d("Sending Mln Ad Impression")
            network.getUrl(impressionUrl).toCompletable()
                    .subscribeBy(
                            onError = { Timber.w(it, "Impression Metric failed") },
                            onCompleted = { Timber.v("Impression Metric succesfully sent") }
                    ).addTo(subscription)
            impressionSent = true
        }
    }

    /**
     * Has no guard, so every call sends another click request.
     */
    fun sendClick() {
        Timber.d("Sending click metric")
        network.getUrl(clickUrl).toCompletable()
                .subscribeBy(
                        onError = { Timber.w(it, "Click metric failed") },
                        onCompleted = { Timber.v("Click Metric successfully sent") }
                ).addTo(subscription)
    }
}
