/*
 * Loads a single unified native ad and exposes it as an RxJava 1 Observable whose subscribe and
 * unsubscribe steps run on the main thread. Each subscription builds a new AdLoader with
 * muted-start video options. One listener object is registered both for the native ad and as the
 * general ad listener. A loaded ad is emitted once, followed by completion. A failure turns into
 * an error through the shared code mapping, or into an empty completion. A collected context also
 * ends the stream empty.
 */
package com.obdaro.android.data.ads.networks.gam.requests

import android.content.Context

import com.obdaro.android.data.ads.networks.gam.GamAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

import timber.log.Timber

class GamUnifiedNativeAdOnSubscribe(
    context: Context,
    private val adUnitId: String,
    private val adRequest: AdManagerAdRequest
) :
    Observable.OnSubscribe<NativeAd> {

    /**
     * Held weakly so an outstanding load does not pin the context; it is null after collection.
     */
    private val contextRef: Context? by WeakRef(context)

    companion object {

        fun create(
            context: Context,
            adUnitId: String,
            adRequest: AdManagerAdRequest
        ): Observable<NativeAd> {
            // The main-thread scheduling means the AdLoader is created and started on the UI
            // thread.
            return Observable
                .unsafeCreate(GamUnifiedNativeAdOnSubscribe(context, adUnitId, adRequest))
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun call(subscriber: Subscriber<in NativeAd>) {
        val safeSubscriber = SafeSubscriber(subscriber)
        // Without a context, the stream completes without emitting.
        val context = contextRef ?: run {
            safeSubscriber.onCompleted()
            return
        }

        val adListener = EmittingListener(safeSubscriber)
        // Video creatives in the ad start with sound off.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        // The same listener handles both the loaded ad and load failures, so exactly one of its
        // callbacks ends the stream.
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd(adListener)
            .withAdListener(adListener)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setMediaAspectRatio(2)
                    .setRequestMultipleImages(true)
                    .build()
            )
            .build()
        // This returns at once; the outcome is delivered later to the listener.
        adLoader.loadAd(adRequest)
    }

    /**
     * It is handed the SafeSubscriber, so events after completion or error are dropped.
     */
    private class EmittingListener(
        val subscriber: Subscriber<NativeAd>
    ) : AdListener(),
        NativeAd.OnNativeAdLoadedListener {

        override fun onNativeAdLoaded(ad: NativeAd) {
            Timber.d("Ads -> GamUnifiedNativeAdOnSubscribe/EmittingListener - onNativeAdLoaded")
            // Emits the single ad and closes the stream straight away.
            subscriber.onNext(ad)
            subscriber.onCompleted()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            Timber.d("Ads -> GamUnifiedNativeAdOnSubscribe/EmittingListener - onAdFailedToLoad $error")
            // For example, code 2 ends the stream with a "Network Error" exception, while code 3
            // completes it with no item.
            GamAdRequestException.fromCode(error.code)?.let { subscriber.onError(it) }
                ?: subscriber.onCompleted()
        }
    }
}
