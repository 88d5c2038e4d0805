/*
 * Wraps one banner-style ad load in an RxJava 1 Observable that emits the loaded view once and
 * then completes. The factory runs both subscribing and unsubscribing on the main thread. Each
 * subscription builds a fresh view, registers a cleanup that destroys it on unsubscribe, and then
 * starts the load. The cleanup and the listener share a single-use holder, so whichever takes the
 * view first owns it: a successful load hands it to the subscriber, while unsubscribing or a
 * failure destroys it. If the context has already been collected, the subscriber just completes.
 */
package com.obdaro.android.data.ads.networks.gam.requests

import android.content.Context

import com.obdaro.android.data.ads.networks.gam.GamAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import rx.subscriptions.Subscriptions

import timber.log.Timber

class GamAdViewOnSubscribe(
    context: Context,
    private val adUnitId: String,
    private val adSizes: Array<AdSize>,
    private val adRequest: AdManagerAdRequest
) : Observable.OnSubscribe<AdManagerAdView> {

    /**
     * Held weakly so a pending request does not keep the context alive; it reads as null once the
     * context is collected.
     */
    private val contextRef: Context? by WeakRef(context)

    companion object {

        fun create(
            context: Context,
            adUnitId: String,
            adSizes: List<AdSize>,
            adRequest: AdManagerAdRequest
        ): Observable<AdManagerAdView> {
            // The view is built, loaded and destroyed on the main thread because subscribe and
            // unsubscribe are both moved there.
            return Observable
                .unsafeCreate(
                    GamAdViewOnSubscribe(
                        context,
                        adUnitId,
                        adSizes.toTypedArray(),
                        adRequest
                    )
                )
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun call(subscriber: Subscriber<in AdManagerAdView>) {
        val safeSubscriber = SafeSubscriber(subscriber)
        // With no context there is nothing to load, so the stream ends with no item and no error.
        val context = contextRef ?: run {
            safeSubscriber.onCompleted()
            return
        }
        val adView = AdManagerAdView(context).apply {
            // The view gets its own copy rather than the array that later subscriptions of this
            // same object reuse.
            adSizes = this@GamAdViewOnSubscribe.adSizes.copyOf()
            adUnitId = this@GamAdViewOnSubscribe.adUnitId
        }
        val adViewReference = AdViewReference(adView)
        // On unsubscribe, this destroys the view only if no listener callback has taken it yet.
        safeSubscriber.add(Subscriptions.create {
            adViewReference.consume()?.let { adView ->
                adView.destroy()
            }
        })
        // Adding to an already unsubscribed subscriber runs the cleanup at once, so the load is
        // skipped here.
        if (safeSubscriber.isUnsubscribed) return
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Taking the view here stops the cleanup from destroying a view the subscriber now
                // owns; a second callback finds null and is only logged.
                adViewReference.consume()?.let { adView ->
                    safeSubscriber.onNext(adView)
                    safeSubscriber.onCompleted()
                } ?: Timber.e(
                    "onAdLoaded after adView was consumed (unsubscribed=%B)",
                    safeSubscriber.isUnsubscribed
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // The view is destroyed first, then an error is sent, or a plain completion when
                // the mapping gives no exception (code 3).
                adViewReference.consume()?.destroy()
                GamAdRequestException.fromCode(error.code)?.let { subscriber.onError(it) }
                    ?: subscriber.onCompleted()
            }
        }
        adView.loadAd(adRequest)
    }

    private class AdViewReference(adView: AdManagerAdView) {

        private var adView: AdManagerAdView? = adView

        /**
         * Returns the view on the first call and null on every call after it, so exactly one party
         * owns the view.
         */
        fun consume(): AdManagerAdView? {
            val view = adView
            adView = null
            return view
        }
    }
}
