/*
 * Helpers that pick the active weather channel from a CurrentWeatherState and expand abbreviated
 * day names. The priority is the user-activated channel, then the location-resolved channel, then
 * the default channel.
 */
package com.obdaro.android.data.weather

import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.ChannelManager.UserSubscription
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import java.util.Locale
import kotlin.jvm.JvmStatic

object WeatherUtils {
    @JvmStatic fun resolveWeatherContentChannel(
        state: CurrentWeatherState,
        mChannelManager: ChannelManager<WeatherContentChannel>
    ): WeatherContentChannel {
        var hasSubscription = false
        var wrapper: UserSubscription<WeatherContentChannel>? = null
        // The user-activated ID counts only if the channel manager has a subscription for it.
        // Otherwise selection falls through to the resolved location or default channel.
        if (state.userActivatedChannelId.isPresent) {
            wrapper = mChannelManager.getSubscription(state.userActivatedChannelId.get())
            if (wrapper != null) {
                hasSubscription = true
            }
        }
        return if (hasSubscription) wrapper!!.channel else if (state.resolvedLocationChannel.isPresent) state.resolvedLocationChannel.get() else state.defaultChannel
    }

    @JvmStatic fun resolveWeatherChannelId(state: CurrentWeatherState): String {
        var channelId = state.defaultChannel.id
        // Unlike resolveWeatherContentChannel, this method lets the user-activated ID win without
        // a subscription check. It can therefore return an ID even while the channel method picks
        // a different channel.
        if (state.userActivatedChannelId.isPresent) {
            channelId = state.userActivatedChannelId.get()
        } else if (state.resolvedLocationChannel.isPresent) {
            channelId = state.resolvedLocationChannel.get().id
        }
        return channelId
    }

    @JvmStatic fun getFullDayNameFromThreeLetterName(shortName: String): String {
        // Lowercasing with Locale.ROOT makes matching case-insensitive and independent of the
        // device locale: "Tue" gives "tuesday" and "xyz" gives "unknown day:xyz".
        return when (shortName.lowercase(Locale.ROOT)) {
            "mon" -> "monday"
            "tue" -> "tuesday"
            "wed" -> "wednesday"
            "thu" -> "thursday"
            "fri" -> "friday"
            "sat" -> "saturday"
            "sun" -> "sunday"
            else -> "unknown day:$shortName"
        }
    }
}
