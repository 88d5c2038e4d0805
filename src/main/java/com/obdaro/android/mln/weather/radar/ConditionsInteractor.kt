/*
 * Fetches the current weather conditions for a coordinate by first finding the weather channel at
 * that location and then asking the weather service for that channel's conditions. Impl keeps a
 * single subscription, so a new request or cancel() drops any request still running. The listener
 * is called on the main thread with the result, or with null on failure.
 */
package com.obdaro.android.mln.weather.radar

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

interface ConditionsInteractor {
    interface OnConditions {
        fun onConditions(conditionsData: CurrentCondition?)
    }

    fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions)

    fun cancel()

    class Impl(val lookupService: ChannelGeoLookup<WeatherContentChannel>, val weatherService: WeatherService) : ConditionsInteractor {
        private var subscription: Subscription? = null

        override fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions) {
            subscription?.unsubscribe()
            // Only the first channel from the lookup is used; an empty lookup makes first() error,
            // which reaches the error handler and yields null.
            subscription = lookupService.lookupChannelByGeo(latitude, longitude)
                    .first()
                    .flatMap {
                        weatherService.getCurrentConditions(it.id)
                    }
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        listener.onConditions(it)
                    }, {
                        Timber.w("Failed to get conditions for %f,%f : %s", latitude, longitude, it)
                        listener.onConditions(null)
                    })
        }

        override fun cancel() {
            subscription?.unsubscribe()
        }

    }
}
