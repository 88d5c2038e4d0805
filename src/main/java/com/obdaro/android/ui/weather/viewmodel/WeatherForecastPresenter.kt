package com.obdaro.android.ui.weather.viewmodel

import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.data.weather.WeatherUtils
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription

/**
 * Presenter for the forecast page. The page is that of the set channel, or of the channel the
 * weather state resolves to, in the unit the user chose; a change of state shows the page again.
 */
class WeatherForecastPresenter(
        private val state: ObservableWeatherState,
        private val service: WeatherService
) {

    interface View {
        fun displayForecastForUrl(forecastUrl: String)
        fun showError(errorMessage: String)
    }

    private var channelId: String? = null
    private var stateSub: Subscription? = null
    private var viewRef: View? by WeakRef<View?>()

    fun setChannelId(channelId: String) {
        this.channelId = channelId
        viewRef?.let(::showForecast)
    }

    fun attachView(view: View) {
        viewRef = view
        showForecast(view)

        stateSub?.unsubscribe()
        stateSub = state.asObservable
                .onBackpressureLatest()
                .retry()
                .subscribe { viewRef?.let(::showForecast) }
    }

    fun detachView() {
        viewRef = null
        stateSub?.unsubscribe()
        stateSub = null
    }

    private fun showForecast(view: View) {
        val id = channelId ?: WeatherUtils.resolveWeatherChannelId(state)
        try {
            view.displayForecastForUrl(service.getForecastPageUrl(id, state.temperatureUnit))
        } catch (e: IllegalStateException) {
            view.showError(e.message ?: "Unable to show the forecast")
        }
    }
}
