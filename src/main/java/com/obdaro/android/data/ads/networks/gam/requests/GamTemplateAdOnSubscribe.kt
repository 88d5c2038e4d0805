/*
 * Requests one custom-format native ad for a given template and exposes it as an RxJava 1
 * Observable. Each subscription builds a fresh AdLoader. One listener object serves as both the
 * format callback and the general ad listener, so success and failure reach the same subscriber. A
 * loaded ad is emitted once and the stream completes. A failure becomes an error mapped from its
 * code, or a plain completion when the mapping gives none. If the context has been collected, the
 * subscriber completes at once.
 */
package com.obdaro.android.data.ads.networks.gam.requests

import android.content.Context

import com.obdaro.android.data.ads.networks.gam.GamAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class GamTemplateAdOnSubscribe(
    context: Context,
    private val adUnitId: String,
    private val templateId: String,
    private val adRequest: AdManagerAdRequest
) :
    Observable.OnSubscribe<NativeCustomFormatAd> {

    /**
     * Held weakly so a pending request does not keep the context alive; it reads as null once the
     * context is collected.
     */
    private val contextRef: Context? by WeakRef(context)

    companion object {

        fun create(
            context: Context,
            adUnitId: String,
            templateId: String,
            adRequest: AdManagerAdRequest
        ): Observable<NativeCustomFormatAd> {
            // Subscribing moves to the main thread, where the loader is built and started.
            return Observable
                .unsafeCreate(
                    GamTemplateAdOnSubscribe(
                        context,
                        adUnitId,
                        templateId,
                        adRequest
                    )
                )
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun call(subscriber: Subscriber<in NativeCustomFormatAd>) {
        val safeSubscriber = SafeSubscriber(subscriber)
        // With no context, the stream ends with no item and no error.
        val context = contextRef ?: run {
            safeSubscriber.onCompleted()
            return
        }

        val adListener = EmittingAdListener(safeSubscriber)
        // The null third argument registers no click listener for the custom format; the same
        // listener instance gets both the load success and the failure callbacks.
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forCustomFormatAd(templateId, adListener, null)
            .withAdListener(adListener)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setMediaAspectRatio(2)
                    .setRequestMultipleImages(true)
                    .build()
            )
            .build()
        // This returns right away; the result arrives later through the listener.
        adLoader.loadAd(adRequest)
    }

    /**
     * It receives the SafeSubscriber, so any call after a terminal event is ignored.
     */
    private class EmittingAdListener(
        private val subscriber: Subscriber<NativeCustomFormatAd>
    ) : AdListener(),
        NativeCustomFormatAd.OnCustomFormatAdLoadedListener {

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            // Codes 0 to 2 and unlisted codes become errors; code 3 just completes the stream
            // empty.
            GamAdRequestException.fromCode(error.code)?.let { subscriber.onError(it) }
                ?: subscriber.onCompleted()
        }

        /**
         * One ad per request: it is emitted and the stream is closed immediately.
         */
        override fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd) {
            subscriber.onNext(ad)
            subscriber.onCompleted()
        }
    }
}
