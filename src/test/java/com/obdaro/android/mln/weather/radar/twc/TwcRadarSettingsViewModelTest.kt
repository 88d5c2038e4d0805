package com.obdaro.android.mln.weather.radar.twc

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TwcRadarSettingsViewModelTest {

    @Test
    fun layerFallsBackToTheFirstOfferedAndOnlyOfferedChoicesAreKept() {
        val app = RuntimeEnvironment.getApplication()
        val model = TwcRadarSettingsViewModel(app)
        var shown: TwcRadarSettingsViewModel.Layer? = null
        model.layer.observeForever { shown = it }

        // a map that offers no layer yet shows none
        model.setAvailableLayers(emptyList())
        assertEquals(null, shown)

        // nothing chosen yet: the first layer the map offers, at full opacity
        model.setAvailableLayers(listOf("Radar", "Temperature"))
        assertEquals(TwcRadarSettingsViewModel.Layer("Radar", 1f), shown)

        model.setLayer("Temperature")
        model.setOpacity(1.5f)
        assertEquals(TwcRadarSettingsViewModel.Layer("Temperature", 1f), shown)

        // a layer the map does not offer is not shown
        model.setLayer("Snow")
        assertEquals("Temperature", shown?.name)

        // the choice outlives the screen
        assertEquals("Temperature", TwcRadarSettings.from(app).layer)
    }
}
