package com.obdaro.android.di

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class WeatherModule
protected constructor(val discovery: WeatherChannelDiscovery,
                      val service: WeatherService,
                      state: CurrentWeatherState,
                      val isWeatherAlertsEnabled: Boolean,
                      val isWeatherContentPresent: Boolean) {

    // The raw state is wrapped once here so all observers share the same observable view of it.
    val state: ObservableWeatherState = ObservableWeatherState.wrap(state)

    // Stays unset until a RadarProviderApplier runs; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var radarProvider: RadarProvider
        private set

    // The Geocoder is built at call time, but the network lookup only runs on subscribe, on the io
    // scheduler.
    fun searchByGeo(location: Location, context: Context): Observable<WeatherContentChannel> {
        val gcd = Geocoder(context)
        return Observable.defer {
            var address: Address? = null
            try {
                // Only the first address is requested; a null or empty result leaves address null
                // and selects the geo lookup.
                address = gcd.getFromLocation(location.latitude, location.longitude, 1)
                        ?.firstOrNull()
            } catch (e: Exception) {
                // Can be IOException or IllegalArgument which are both irrecoverable
                Timber.w("Failed to get location from Geocoder.")
            }

            // If the address is null, fall back to geo based weather lookup.
            if (null == address) {
                discovery.lookupChannelByGeo(location.latitude, location.longitude)
            } else {
                // A postal code lookup can return channels for several cities, so channels whose
                // name contains the locality (case-insensitive) are preferred. If none match, the
                // first channel is emitted instead, so a result is still produced. The channels are
                // collected once so both the filter and the fallback see the same results.
                val locality = address.locality?.lowercase()
                discovery.lookupChannelByName(address.postalCode)
                        .toList()
                        .flatMap { channels ->
                            // Need to make sure that the weather partner/city actually uses the postal code
                            val matching = channels.filter { channel -> locality != null && channel.name?.lowercase()?.contains(locality) ?: false }
                            Observable.from(if (matching.isEmpty()) channels.take(1) else matching)
                        }
            }
        }
                .subscribeOn(Schedulers.io())
    }

    // Defers setting the radar provider until the loading result is applied to the loading
    // activity.
    class RadarProviderApplier(private val module: WeatherModule,
                               private val provider: RadarProvider)
        : LoadingResult.Applier {

        override fun applyLoadingResult(activity: AppLoadingActivity) {
            module.radarProvider = provider
        }
    }

    companion object {

        /**
         * Deferring means a new module is built for each subscriber rather than once at call time.
         */
        @JvmStatic
        fun create(discovery: WeatherChannelDiscovery,
                   service: WeatherService,
                   state: CurrentWeatherState,
                   weatherPushEnabled: Boolean,
                   isWeatherContentPresent: Boolean): Observable<WeatherModule> =
                Observable.defer { Observable.just(WeatherModule(discovery, service, state, weatherPushEnabled, isWeatherContentPresent)) }
    }
}
