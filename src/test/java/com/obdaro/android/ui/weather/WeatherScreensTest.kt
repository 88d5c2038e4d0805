package com.obdaro.android.ui.weather

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity
import com.obdaro.android.ui.weather.view.activities.WeatherFragmentActivity
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.weather.service.WeatherService
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** J39–J43: the weather pages, the radar with its conditions card, and the locations screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class WeatherScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun <T : Activity> open(screen: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { AppStart.settle(2500) }

    private fun Activity.find(text: String, from: View = window.decorView): View? = AppStart.find(from, text)

    private fun Activity.tap(text: String) = AppStart.tap(window.decorView, text, 1000)

    private fun <T : View> Activity.first(type: Class<T>, from: View = window.decorView): T? {
        if (type.isInstance(from)) return type.cast(from)
        if (from is ViewGroup) for (i in 0 until from.childCount) first(type, from.getChildAt(i))?.let { return it }
        return null
    }

    private fun Activity.forecastUrl() = shadowOf(first(WebView::class.java)!!).lastLoadedUrl

    @Test
    fun theForecastAndTheRadarShowTheirChannelAndTheConditionsCardOpensItsForecast() {
        // J39: the weather section loads the forecast page of the default channel
        val section = open(ViewCategoryActivity::class.java, ViewCategoryActivity.newIntent(app, MlnNavUri("weather", "forecast")))
        assertEquals("https://content.farm.test/weather/v1/page/wx-50309?units=imperial&app=3126", section.forecastUrl())
        val forecast = open(WeatherFragmentActivity::class.java,
            WeatherFragmentActivity.newIntent(app, WeatherFragmentActivity.Feature.FORECAST, "wx-52401"))
        assertEquals("https://content.farm.test/weather/v1/page/wx-52401?units=imperial&app=3126", forecast.forecastUrl())

        // J40, J41: the radar's card shows the served conditions; it opens that channel's forecast
        val radarScreen = Robolectric.buildActivity(WeatherFragmentActivity::class.java,
            WeatherFragmentActivity.newIntent(app, WeatherFragmentActivity.Feature.RADAR, "wx-50309")).setup()
        AppStart.settle(2500)
        val radar = radarScreen.get()
        assertTrue(radar.find("Des Moines, IA") != null && radar.find("74°") != null)
        shadowOf(app).clearNextStartedActivities()
        radar.tap("Des Moines, IA")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WeatherFragmentActivity::class.java.name, opened.component?.className)
        assertEquals("https://content.farm.test/weather/v1/page/wx-50309?units=imperial&app=3126",
            open(WeatherFragmentActivity::class.java, opened).forecastUrl())
        // its settings open over the map
        shadowOf(radar).clickMenuItem(R.id.weather_radar_settings)
        AppStart.settle(500)
        val map = (radar as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        assertTrue(map.childFragmentManager.findFragmentByTag("SETTINGS") != null)
        // the screen saved with them open is restored, and shows its radar again
        val saved = Bundle().also { radarScreen.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(WeatherFragmentActivity::class.java, radar.intent).setup(saved).get()
        AppStart.settle(1000)
        assertEquals(map.javaClass, restored.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass)

        // a screen asked for without its channel says so and closes
        val broken = Robolectric.buildActivity(WeatherFragmentActivity::class.java,
            Intent(app, WeatherFragmentActivity::class.java)).setup().get()
        assertTrue(broken.isFinishing)
        assertEquals(app.getString(R.string.weather_fragment_unable_to_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSearchedLocationIsAddedAndChosenAndTheUnitCellSwitchesTheForecast() {
        val locations = open(ChannelSelectionActivity::class.java, ChannelSelectionActivity.newIntent(app))
        // J42: the default location with its served conditions and alert
        listOf("Des Moines, IA", "Severe Thunderstorm Watch", "74°").forEach { assertTrue(it, locations.find(it) != null) }

        // a postal code typed in the search adds its channel to the list and to the stored locations
        locations.first(ActionMenuItemView::class.java)!!.performClick() // the toolbar's add button opens the search
        AppStart.settle(500)
        val search = locations.first(WeatherSearchCompleteView::class.java)!!
        search.setText("52401")
        AppStart.settle(1500)
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppStart.settle(2000)
        assertTrue(locations.find("Cedar Rapids, IA") != null)
        assertTrue(ModuleManager.pushModule.pushManager.weatherManager.getSubscription("wx-52401") != null)
        assertEquals(ChannelSelectionActivity.RESULT_LOCATION_SELECTED, shadowOf(locations).resultCode)

        // J43: Celsius in the list switches the unit the weather pages are asked in
        locations.tap("Celsius")
        assertEquals(WeatherService.Units.METRIC, ModuleManager.weatherModule.state.temperatureUnit)
        // choosing the location makes it the one the weather pages show, and closes the screen
        locations.tap("Cedar Rapids, IA")
        assertTrue(locations.isFinishing)
        val section = open(ViewCategoryActivity::class.java, ViewCategoryActivity.newIntent(app, MlnNavUri("weather", "forecast")))
        assertEquals("https://content.farm.test/weather/v1/page/wx-52401?units=metric&app=3126", section.forecastUrl())
    }
}
