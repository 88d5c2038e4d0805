/*
 * Makes a CurrentWeatherState observable. Every setter delegates to the wrapped state and then
 * pushes that state onto a subject, while getters only delegate and emit nothing. Subscribers
 * receive updates through asObservable on the Android main thread, and wrap reuses an existing
 * wrapper so that listeners share one subject.
 */
package com.obdaro.android.data.weather

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

class ObservableWeatherState(private val state: CurrentWeatherState) :
    CurrentWeatherState {
    /**
     * A PublishSubject replays nothing, so subscribers see only changes made after they subscribe.
     * SerializedSubject lets setters be called from different threads without overlapping onNext
     * calls.
     */
    private val bus =
        SerializedSubject<CurrentWeatherState, CurrentWeatherState>(PublishSubject.create())

    override fun activateResolvedLocationChannel() {
        state.activateResolvedLocationChannel()
        // The emitted value is the wrapped state, not this wrapper, and it is sent only after the
        // change has been applied.
        bus.onNext(state)
    }

    override fun setChannelToActive(channel: WeatherContentChannel?) {
        state.setChannelToActive(channel)
        bus.onNext(state)
    }

    override fun getTemperatureUnit(): WeatherService.Units = state.temperatureUnit

    override fun setTemperatureUnit(unit: WeatherService.Units?) {
        state.setTemperatureUnit(unit)
        bus.onNext(state)
    }

    override fun setResolvedLocationChannel(resolvedLocationChannel: WeatherContentChannel?) {
        state.setResolvedLocationChannel(resolvedLocationChannel)
        bus.onNext(state)
    }

    override fun getDefaultChannel() = state.defaultChannel

    override fun getResolvedLocationChannel(): Optional<WeatherContentChannel> {
        return state.resolvedLocationChannel
    }

    override fun getUserActivatedChannelId(): Optional<String> {
        return state.userActivatedChannelId
    }

    val asObservable: Observable<CurrentWeatherState>
        get() = bus.asObservable().observeOn(AndroidSchedulers.mainThread())

    companion object {
        @JvmStatic fun wrap(state: CurrentWeatherState): ObservableWeatherState {
            return if (state is ObservableWeatherState) state else ObservableWeatherState(state)
        }
    }
}
