/*
 * Turns one Facebook native ad load into an RxJava 1 Observable. Each subscription creates a
 * NativeAd and loads it with a listener, which maps the SDK callbacks to at most one onNext, then
 * onCompleted or onError. No fill, a mismatched or invalidated ad, and a collected context all
 * complete empty rather than fail. requestNativeAd builds the Observable and subscribes on the
 * main thread.
 */
package com.obdaro.android.data.ads.networks.facebook

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import timber.log.Timber

/**
 * Observable for loading native Facebook ads
 */
class FacebookNativeOnSubscribe(
		context: Context,
        private val placementId: String
): Observable.OnSubscribe<NativeAd> {
	/**
	 * Held weakly so a pending load does not keep the context alive; if it is already gone at
	 * subscription, call completes at once.
	 */
	private val context by WeakRef(context)

	override fun call(sub: Subscriber<in NativeAd>) {
		// unsafeCreate passes the raw subscriber, so this wrapper drops any signal after the first
		// terminal event, such as a late SDK callback.
		val subscriber = SafeSubscriber(sub)
        val facebookAd = context?.let { NativeAd(it, placementId) }

		if (facebookAd == null) {
			subscriber.onCompleted()
		} else {
			facebookAd.loadAd(facebookAd.buildLoadAdConfig().withAdListener(object : NativeAdListener {
                override fun onAdClicked(ad: Ad) {
                    Timber.v("Facebook ad was clicked")
                }

                override fun onMediaDownloaded(ad: Ad?) {
                    Timber.v("Facebook ad media downloaded")
                }

                override fun onError(ad: Ad, error: AdError) {
					// Ad error callback
					if (error.errorCode == 1001 /*AdErrorType.NO_FILL*/) {
						Timber.d("No facebook fill found")
						subscriber.onCompleted()
					} else {
						Timber.d("Failed to load ad: (code %s) %s", error.errorCode, error.errorMessage)
						subscriber.onError(RuntimeException(error.errorMessage))
					}
				}

                override fun onAdLoaded(ad: Ad) {
					// Ad loaded callback
					if (ad == facebookAd && !ad.isAdInvalidated) {
						Timber.d("Facebook ad loaded %s", ad)
						subscriber.onNext(facebookAd)
						subscriber.onCompleted()
					} else {
						Timber.v("Ad loaded but unable to display because it wasn't the one requested or ad was invalid: %s", ad)
						subscriber.onCompleted()
					}
				}

				override fun onLoggingImpression(ad: Ad?) {
					// Ad impression logged callback
					Timber.d("Facebook logging impression for %s", ad)
                }
            }).build())
		}
	}

	companion object {
		/**
		 * Create an observable to request a native facebook ad
		 *
		 * @param context The context used to create the facebook request
		 * @param placementId The facebook placement id of the ad to load
		 */
		@JvmStatic fun requestNativeAd(context: Context, placementId: String): Observable<NativeAd> {
			// onBackpressureDrop discards the ad if downstream has requested nothing.
			return Observable.unsafeCreate(FacebookNativeOnSubscribe(context, placementId))
					.subscribeOn(AndroidSchedulers.mainThread())
					.onBackpressureDrop()
		}
	}
}
