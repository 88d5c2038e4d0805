/*
 * Turns one Nativo section prefetch into an RxJava Observable that emits a single NtvAdData and
 * then completes. requestAd switches to the Android main thread before the OnSubscribe runs, so
 * the SDK call happens there. Each subscription starts a new prefetch, and an adapter passes the
 * SDK's success or failure callback to the subscriber. A failure is not sent as an error. It is
 * sent as an empty ad that carries the section URL.
 */
package com.obdaro.android.data.ads.networks.nativo

import android.content.Context
import android.view.View
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

/**
 * The SDK and section URL are fixed at construction, and each call to call() starts its own
 * prefetch.
 */
class NativoOnSubscribe private constructor(val sdk: NativoSDK, val sectionUrl: String): Observable.OnSubscribe<NtvAdData> {

    companion object {
        /**
         * Requests an ad for the given section on the main thread. On failure an empty ad carrying the
         * section url is emitted.
         */
        @JvmStatic
        fun requestAd(context: Context, sectionUrl: String): Observable<NtvAdData> {
            // The context is only a seed value. flatMap creates the prefetch Observable after the
            // switch to the main thread. If emissions come faster than downstream requests them,
            // they are dropped.
            return Observable.just(context)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    Observable.unsafeCreate(NativoOnSubscribe(NativoSDK.getInstance(), sectionUrl))
                }
                .onBackpressureDrop()
        }
    }

    override fun call(emitter: Subscriber<in NtvAdData>) {
        // Prefetch an ad for the section
        sdk.prefetchAdForSection(
            sectionUrl,
            SubscribableNativoAdapter(emitter),
            null
        )
    }

    private class SubscribableNativoAdapter(subscriber: Subscriber<in NtvAdData>): NtvSectionAdapter {

        /**
         * Wrapping the subscriber in SafeSubscriber makes it ignore any callback that arrives
         * after the first onCompleted.
         */
        private val safeSub: SafeSubscriber<NtvAdData> = SafeSubscriber(subscriber)

        override fun hasbuiltView(view: View?, baseView: NtvBaseInterface?, adContent: NtvAdData?) { }

        override fun onFail(sectionUrl: String?) {
            // The ad is built from null content, and only the section URL is set, so subscribers
            // can tell which section failed.
            val ad: NtvAdData = NtvAdData.initWithAdContent(null)
            ad.sectionUrl = sectionUrl
            safeSub.onNext(ad)
            safeSub.onCompleted()
        }

        override fun onReceiveAd(sectionUrl: String?, nativoAd: NtvAdData?) {
            // The ad is passed on as received, even if it is null, and the stream then ends.
            safeSub.onNext(nativoAd)
            safeSub.onCompleted()
        }

        override fun needsDisplayLandingPage(sectionUrl: String?, adId: Int) { }

        override fun needsDisplayClickOutURL(sectionUrl: String?, clickOutUrl: String?) { }

        override fun registerLayoutClassForIndex(index: Int, template: NtvAdData.NtvAdTemplateType?): Class<*>? = null

        override fun shouldPlaceAdAtIndex(sectionUrl: String?, index: Int): Boolean = true
    }
}
