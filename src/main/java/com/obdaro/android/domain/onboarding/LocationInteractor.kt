/*
 * Fetches one location within a time limit and delivers it to a receiver on the main thread. Impl
 * keeps a single subscription. Each getLocation call unsubscribes the previous request first, and
 * cancel stops the current one. The outcome reaches the receiver passed with the request. A
 * failure is logged and reported as a null location.
 */
package com.obdaro.android.domain.onboarding

import android.location.Location
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.tools.rx.KeyedSingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

interface LocationInteractor {
    interface Receiver {
        fun onLocation(location: Location?)
    }
    fun getLocation(receiver: Receiver)
    fun cancel()

    /**
     * Time and unit are passed unchanged to the service as the limit for each lookup.
     */
    class Impl(private val service: ObservableLocationService,
               private val time: Int,
               private val unit: TimeUnit) : LocationInteractor,
        KeyedSingleSubscriber.Receiver<Receiver, Location> {

        private var subscription: Subscription? = null

        override fun cancel() {
            subscription?.unsubscribe()
        }

        override fun getLocation(receiver: Receiver) {
            // Dropping the older request means only the latest receiver gets an answer.
            subscription?.unsubscribe()
            subscription = service
                .getLocation(time, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(KeyedSingleSubscriber.create(this, receiver))
        }

        override fun onSuccess(key: Receiver?, value: Location?) {
            key?.onLocation(value)
        }

        override fun onError(key: Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve location")
            // Receivers cannot tell a failed lookup from a null successful value, because both
            // arrive as null.
            key?.onLocation(null)
        }
    }
}
