/*
 * Drives WeatherForecastPresenter with a small CurrentWeatherState wrapped by
 * ObservableWeatherState and a view that records what it is sent. Attaching the view yields a
 * forecast url built from the service host, the channel id, the unit and the app id given to
 * WeatherService. Later state changes reach the view only after the main looper is idled, and none
 * reach it after detachView. A channel set on the presenter wins over the state's active channel,
 * and a config with no host gives one error and no url.
 */
package com.obdaro.android.ui.weather.viewmodel

import android.app.Application
import android.os.Looper
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig
import com.google.common.base.Optional
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherForecastPresenterTest {

    /**
     * The default channel is fixed, the unit starts imperial, and no channel is active until
     * setChannelToActive stores its id; the resolved-location methods hold nothing.
     */
    private class State : CurrentWeatherState {
        private val default = WeatherContentChannel("wx-50309", "Des Moines, IA", true, null, 41.6, -93.6)
        private var units: WeatherService.Units? = WeatherService.Units.IMPERIAL
        private var active: String? = null
        override fun getUserActivatedChannelId(): Optional<String> = Optional.fromNullable(active)
        override fun getResolvedLocationChannel(): Optional<WeatherContentChannel> = Optional.absent()
        override fun setResolvedLocationChannel(channel: WeatherContentChannel?) {}
        override fun getTemperatureUnit(): WeatherService.Units? = units
        override fun getDefaultChannel() = default
        override fun activateResolvedLocationChannel() {}
        override fun setChannelToActive(channel: WeatherContentChannel) { active = channel.id }
        override fun setTemperatureUnit(units: WeatherService.Units?) { this.units = units }
    }

    /**
     * Keeps every url and error the presenter sends, in order, so the tests read the latest with
     * last().
     */
    private class Recorder : WeatherForecastPresenter.View {
        val urls = mutableListOf<String>()
        val errors = mutableListOf<String>()
        override fun displayForecastForUrl(forecastUrl: String) { urls += forecastUrl }
        override fun showError(errorMessage: String) { errors += errorMessage }
    }

    /**
     * Parses the JSON config with the app's Gson and passes app id 3126, which appears as app=3126
     * in each url.
     */
    private fun service(config: String) =
        WeatherService(null, OkUtil.gson().fromJson(config, WeatherServiceConfig::class.java), "3126")

    @Test
    fun forecastFollowsTheChosenChannelAndUnit() {
        val state = ObservableWeatherState.wrap(State())
        val view = Recorder()
        val presenter = WeatherForecastPresenter(state, service("{\"host\": \"content.farm.test\"}"))
        presenter.attachView(view)
        // With no active channel the default is used: host content.farm.test, channel wx-50309,
        // unit imperial, app 3126.
        assertEquals("https://content.farm.test/weather/v1/page/wx-50309?units=imperial&app=3126", view.urls.last())

        state.setTemperatureUnit(WeatherService.Units.METRIC)
        // The unit change reaches the presenter through the main looper, so the looper is idled
        // before the last url is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://content.farm.test/weather/v1/page/wx-50309?units=metric&app=3126", view.urls.last())

        // a channel given to the screen wins over the state's channel
        presenter.setChannelId("wx-52401")
        // Activating Ames changes the state's channel, yet the url stays on wx-52401, with the
        // metric unit set earlier.
        state.setChannelToActive(WeatherContentChannel("wx-50010", "Ames, IA", true, null, 42.0, -93.6))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://content.farm.test/weather/v1/page/wx-52401?units=metric&app=3126", view.urls.last())

        // once detached, state changes reach no view
        val shown = view.urls.size
        presenter.detachView()
        state.setTemperatureUnit(WeatherService.Units.IMPERIAL)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling after detach delivers nothing, so the url count is unchanged.
        assertEquals(shown, view.urls.size)
    }

    @Test
    fun withoutAWeatherHostTheScreenShowsAnError() {
        val view = Recorder()
        WeatherForecastPresenter(ObservableWeatherState.wrap(State()), service("{}")).attachView(view)
        assertEquals(emptyList<String>(), view.urls)
        // An empty config has no host, so no url is built and exactly one error is shown.
        assertEquals(1, view.errors.size)
    }
}
