/*
 * Looks up weather content channels near a location and hands the full result to a receiver on the
 * main thread. Impl starts a search through the weather module and gathers every emitted channel
 * into one list. The keyed subscriber carries the receiver along with the request, so the result
 * reaches the receiver that asked for it. A failure is logged and reported as an empty list. Each
 * new search unsubscribes the previous one, and cancel stops the current one.
 */
package com.obdaro.android.domain.onboarding

import android.content.Context
import android.location.Location
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.tools.rx.KeyedSingleSubscriber
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

interface ChannelSearchInteractor {
    interface Receiver {
        fun onChannelsFound(channels: List<WeatherContentChannel>)
    }
    fun searchByGeo(location: Location, receiver: Receiver)
    fun cancel()

    class Impl(context: Context, private val weatherModule: WeatherModule) : ChannelSearchInteractor,
        KeyedSingleSubscriber.Receiver<Receiver, List<WeatherContentChannel>> {
        // Held weakly; once the context is gone, searchByGeo does nothing and the receiver is
        // never called.
        private var context by WeakRef(context)

        private var subscription: Subscription? = null
        override fun searchByGeo(location: Location,
                                 receiver: Receiver) {
            context?.let { context ->
                subscription?.unsubscribe()
                // toList then toSingle turn the stream of channels into one emission, so the
                // receiver gets a single call.
                subscription = weatherModule
                    .searchByGeo(location, context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toList()
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver))
            }
        }

        override fun cancel() {
            subscription?.unsubscribe()
        }

        override fun onSuccess(key: Receiver?, value: List<WeatherContentChannel>?) {
            // A null value is passed on as an empty list, never as null.
            key?.onChannelsFound(value ?: emptyList())
        }

        override fun onError(key: Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve nearby channels")
            key?.onChannelsFound(emptyList())
        }
    }
}
