package com.obdaro.android.mln.weather.radar.barons.mvp

import android.app.Application
import com.obdaro.android.mln.weather.radar.barons.BaronsLayer
import com.obdaro.android.mln.weather.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.weather.radar.barons.WeatherStateInteractor
import com.obdaro.android.mln.weather.radar.settings.MapType
import com.obdaro.android.mln.weather.radar.settings.RadarSettings
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaronsLayerPresenterTest {

    private fun tile(code: String) = BaronsLayer.TileLayer(code, code, "config-$code", 0.5f, 0f, true, 1f)

    private val radar = tile("radar")
    private val snow = tile("snow")
    private val alerts = BaronsLayer.PolygonLayer("Alerts")
    private val roads = tile("roads")
    private val config = BaronsProductConfig(listOf(radar, snow), listOf(alerts, roads))

    private class Recorder : BaronsLayerPresenter.View {
        var center: LatLng? = null
        var primary: BaronsLayer? = null
        var secondary: Set<BaronsLayer>? = null
        var selection: BaronsLayerPresenter.LayerSelectionData? = null
        override fun setMapCenter(center: LatLng) { this.center = center }
        override fun setPrimaryLayer(primary: BaronsLayer) { this.primary = primary }
        override fun setSecondaryLayers(secondary: Set<BaronsLayer>) { this.secondary = secondary }
        override fun setAnimating(isAnimating: Boolean) {}
        override fun setOpacity(alpha: Float) {}
        override fun setMapType(mapType: MapType) {}
        override fun openLocationSelect() {}
        override fun openLayerSelection(layerSelect: BaronsLayerPresenter.LayerSelectionData) { selection = layerSelect }
        override fun openMapSettings(mapType: MapType, opacity: Float) {}
    }

    private val locations = object : WeatherStateInteractor {
        override fun getLocation(channelId: String?) =
            if (channelId == "wx-locked") LatLng(41.0, -95.0) else LatLng(42.0, -93.0)
    }

    @Test
    fun layerChoicesAreSavedAndOfferedBackWithUnknownCodesFallingBack() {
        val settings = RadarSettings.FakeRadar()
        val view = Recorder()
        val presenter = BaronsLayerPresenter(config, settings, locations, null)
        presenter.attach(view)
        assertEquals(radar, view.primary)
        assertEquals(LatLng(42.0, -93.0), view.center)

        presenter.setPrimary("snow")
        presenter.setSecondaryLayers(listOf(BaronsLayer.PolygonLayer.CODE, "gone"))
        assertEquals(snow, view.primary)
        assertEquals(setOf(alerts), view.secondary)
        assertEquals("snow", settings.primaryLayerCode)
        assertEquals(setOf(BaronsLayer.PolygonLayer.CODE), settings.secondaryLayerCodes)

        presenter.selectLayers()
        assertEquals(1, view.selection?.primaryIndex)
        assertEquals(listOf(true to alerts, false to roads), view.selection?.secondaries)

        // a code the product config no longer has falls back to its first primary layer
        presenter.setPrimary("hail")
        assertEquals(radar, view.primary)
        assertEquals("radar", settings.primaryLayerCode)
    }
}
