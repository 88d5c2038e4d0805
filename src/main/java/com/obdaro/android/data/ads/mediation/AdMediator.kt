package com.obdaro.android.data.ads.mediation

import android.content.Context
import rx.Observable
import rx.subjects.PublishSubject
import timber.log.Timber

typealias Placeholder = AdMediator.Placeholder

/**
 * Runs a waterfall of ad requests in order and emits from the first one that fills with a
 * non-placeholder ad.
 */
class AdMediator<AD : Any>(
    val waterfall: List<AdRequest<AD>>,
    val targeting: AdTargeting,
    private val crashOnFailure: Boolean = false
) {

    companion object {
        const val DEFAULT_ADAPTER_TIMEOUT_MILLIS = 10000
        /**
         * NO_SELECTION_WAIT_SECONDS is not read in this class.
         */
        const val NO_SELECTION_WAIT_SECONDS = 25
    }


    /**
     * Marker for ads that are sent out through observePlaceholder instead of being returned as a
     * fill.
     */
    interface Placeholder

    /**
     * Each request is wrapped once and cached, so the failed flag lasts across calls to request()
     * on this mediator.
     */
    private val shutoffOnErrorWaterfall: List<AdRequest.SafeAdRequest<AD>> by lazy {
        waterfall.map {
            AdRequest.SafeAdRequest(
                it,
                DEFAULT_ADAPTER_TIMEOUT_MILLIS
            )
        }
    }

    /**
     * A PublishSubject has no replay, so only subscribers present when a placeholder arrives will
     * receive it.
     */
    private val placeholderBus = PublishSubject.create<Placeholder>()

    fun observePlaceholder(): Observable<Placeholder> = placeholderBus.asObservable()

    fun request(context: Context): Observable<AD> {
        //If requests are disabled, no-op
        if (!targeting.enableAds) {
            Timber.i("No-Oping ad request because this spot is disabled %s", targeting.toLoggable())
            return Observable.empty()
        }

        //Choose from our strategy, depending on if we crash on failure or not.
        val waterfallToUse = if (crashOnFailure) {
            waterfall
        } else {
            shutoffOnErrorWaterfall
        }

        var chain: Observable<AD> = Observable.empty()

        //Create an observable chain, so that it will request in the order we specify
        //AND stop requesting if we find a success
        waterfallToUse.forEach {
            // switchIfEmpty subscribes to the next request only when every earlier one completes
            // empty, which makes the requests run one after another.
            chain = chain.switchIfEmpty(
                Observable.defer {
                    Timber.v("Requesting %s - %s", it.toLoggable(), targeting.toLoggable())

                    //Do the ad request
                    it.requestAd(context, targeting)
                        //Pre-log the filled ad and give consumers a chance to react
                        .doOnNext { ad ->
                            Timber.d("Filled %s with ad %s", it.toLoggable(), ad)
                            //If the ad is a placeholder, dispatch it to the bus and treat it as
                            //an empty response.
                            if (ad is Placeholder) {
                                Timber.d("Filled ad was Placeholder, firing to bus. Will continue waterfall.")
                                // Before forwarding, the placeholder goes to the bus; the filter
                                // below then makes this step look empty so the waterfall moves on.
                                placeholderBus.onNext(ad)
                            }
                        }
                        //Ignore Placeholders so that filter drops values and allow the waterfall to continue
                        .filter { ad ->
                            ad !is Placeholder
                        }
                }
            )
        }

        return chain.doOnCompleted {
            Timber.v("AdMediation chain completed")
        }
    }
}
