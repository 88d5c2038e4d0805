package com.obdaro.android.mln.weather.radar.barons

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.WeatherUtils
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.gms.maps.model.LatLng

/**
 * Tells the radar where its weather location is.
 */
interface WeatherStateInteractor {

    /**
     * The location of the given channel when the user keeps it, otherwise of the channel the
     * weather state resolves to (user choice, then device location, then default).
     */
    fun getLocation(channelId: String?): LatLng

    class Impl(
        private val state: CurrentWeatherState,
        private val manager: ChannelManager<WeatherContentChannel>
    ) : WeatherStateInteractor {

        override fun getLocation(channelId: String?): LatLng {
            val channel = channelId?.let(manager::getSubscription)?.channel
                ?: WeatherUtils.resolveWeatherContentChannel(state, manager)
            return LatLng(channel.latitude, channel.longitude)
        }
    }
}
