/*
 * Models the weather location rows of a stream. Static follows the resolved or default channel,
 * and each Managed row stands for one user-tracked channel keyed by channelId. Each subclass
 * answers channel type, push state, channel and selection against CurrentWeatherState and the
 * weather ChannelManager, and setSelected writes the choice back into the state. Only Managed rows
 * can be moved or removed. Managed lookups throw when the manager has no subscription for the
 * channel, while isManaged checks tracking without throwing.
 */
package com.obdaro.android.ui.weather.model

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.streams.adapter.StreamData

sealed class WeatherLocationStreamData : StreamData, StreamData.RouterRemovable, StreamData.Movable {

    enum class Type {
        MANAGED,
        RESOLVED,
        DEFAULT
    }

    enum class PushState {
        DISABLED,
        ON,
        OFF
    }

    abstract fun getChannelType(state : CurrentWeatherState): Type
    abstract fun getPushState(manager: ChannelManager<WeatherContentChannel>): PushState
    abstract fun getChannel(state : CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) : WeatherContentChannel
    abstract fun isSelected(state : CurrentWeatherState) : Boolean
    abstract fun setSelected(state : CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>)
    abstract fun isManaged(manager: ChannelManager<WeatherContentChannel>) : Boolean

    override fun isMovable() = this is Managed
    override fun isRemovable() = this is Managed

    class Static : WeatherLocationStreamData() {
        /**
         * Static carries no data, so its id comes from the instance hash code.
         */
        override val id get() = this.hashCode().toString()

        /**
         * This mirrors getChannel's fallback. A present resolved channel gives RESOLVED, and
         * otherwise the default channel is used and reported as DEFAULT.
         */
        override fun getChannelType(state: CurrentWeatherState) =
                when (state.resolvedLocationChannel.isPresent) {
                    true -> Type.RESOLVED
                    else -> Type.DEFAULT
                }

        override fun getPushState(manager: ChannelManager<WeatherContentChannel>) =
                PushState.DISABLED

        /**
         * Returns the resolved channel when present, otherwise the default channel.
         */
        override fun getChannel(state : CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) =
                state.resolvedLocationChannel.or(state.defaultChannel)

        // Selected whenever the user has not picked a managed channel
        override fun isSelected(state : CurrentWeatherState) = !state.userActivatedChannelId.isPresent

        override fun setSelected(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) {
            state.activateResolvedLocationChannel()
        }

        override fun isManaged(manager: ChannelManager<WeatherContentChannel>) = false

    }

    class Managed(
            val channelId: String,
            private val isWxPushEnabled: Boolean) : WeatherLocationStreamData() {



        override val id get() = channelId

        override fun getChannelType(state: CurrentWeatherState) =
                Type.MANAGED

        /**
         * Order matters. A subscription gives ON even when isWxPushEnabled is false. OFF needs
         * both the constructor flag and the channel's push support, for example true and true
         * while unsubscribed. Any other case, such as a false flag while unsubscribed, gives
         * DISABLED.
         */
        override fun getPushState(manager: ChannelManager<WeatherContentChannel>): PushState {
            val subscription = getSubscription(manager)
            return when {
                subscription.isSubscribed -> PushState.ON
                isWxPushEnabled && subscription.channel.isPushEnabled -> PushState.OFF
                else -> PushState.DISABLED
            }
        }

        override fun getChannel(state : CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) =
                getSubscription(manager).channel

        /**
         * With no user-activated id, orNull gives null, which never equals channelId, so no
         * Managed row is selected.
         */
        override fun isSelected(state : CurrentWeatherState) = state.userActivatedChannelId.orNull() == channelId

        override fun setSelected(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) {
            state.setChannelToActive(getSubscription(manager).channel)
        }

        /**
         * Unlike the other Managed methods, this asks the manager directly and does not throw for
         * an unknown channelId.
         */
        override fun isManaged(manager: ChannelManager<WeatherContentChannel>) =
                manager.isTrackingChannel(channelId)

        /**
         * A missing subscription throws IllegalStateException instead of returning null, so
         * getPushState, getChannel and setSelected all fail the same way.
         */
        private fun getSubscription(manager: ChannelManager<WeatherContentChannel>) : ChannelManager.UserSubscription<WeatherContentChannel> =
                manager.getSubscription(channelId)
                        ?: throw IllegalStateException("Unable to find managed channel $channelId in weather channel manager")
    }

}
