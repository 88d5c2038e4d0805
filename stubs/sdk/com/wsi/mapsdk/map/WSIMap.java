// Stand-in for WSI map SDK WSIMap (com.wsi.mapsdk, vendor SDK, not served): keeps the settings and
// markers it is given; it draws nothing. It offers a fixed set of named raster layers and overlays,
// and tells its delegate when looping starts or stops (one frame: now).
package com.wsi.mapsdk.map;

import android.graphics.PointF;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.wsi.mapsdk.markers.WSIMarkerView;
import com.wsi.mapsdk.markers.WSIMarkerViewOptions;
import com.wsi.mapsdk.utils.WCameraPosition;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WSIMap {
    private final EventBus eventBus = new EventBus();
    private final List<WSIMarkerView> markers = new ArrayList<>();
    private static final List<WSIMapRasterLayer> RASTER_LAYERS = Collections.unmodifiableList(Arrays.<WSIMapRasterLayer>asList(
            new NamedRasterLayer("Radar"), new NamedRasterLayer("RadarSatellite"), new NamedRasterLayer("Temperature")));
    private static final List<WSIMapGeoOverlay> OVERLAYS = Collections.unmodifiableList(Arrays.<WSIMapGeoOverlay>asList(
            new NamedGeoOverlay("Lightning"), new NamedGeoOverlay("StormTracks")));

    private WSIMapDelegate delegate;
    private WSIMapRasterLayer activeRasterLayer;
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private int frameLimitForLooping;
    private WSIMapType mapType = WSIMapType.LIGHT;
    private WCameraPosition cameraPosition;

    public void setDelegate(WSIMapDelegate delegate) { this.delegate = delegate; }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() { return RASTER_LAYERS; }

    public List<WSIMapGeoOverlay> getAllGeoOverlays() { return OVERLAYS; }

    public WSIMapRasterLayer getActiveRasterLayer() { return activeRasterLayer; }

    public void setActiveRasterLayer(WSIMapRasterLayer layer, WSIMapView mapView) { activeRasterLayer = layer; }

    public void setActiveRasterLayerTransparency(WSIMapRasterLayer layer, int transparencyPercent) {}

    public void setActiveRasterLayerTilesTime(long timeMillis, WSIMapSelectMode selectMode) {}

    public WSIMapRasterLayerTimeDisplayMode getActiveRasterLayerTimeDisplayMode() { return timeDisplayMode; }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) { timeDisplayMode = mode; }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() { return dataDisplayMode; }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) {
        dataDisplayMode = mode;
        if (delegate != null) {
            boolean looping = mode == WSIMapRasterLayerDataDisplayMode.LOOPING;
            delegate.onRasterLayerLoopingChanged(looping);
            if (looping) delegate.onRasterLayerFrameChanged(System.currentTimeMillis(), 0, 1, 1);
        }
    }

    public int getFrameLimitForLooping() { return frameLimitForLooping; }

    public void setFrameLimitForLooping(int frameLimit) { frameLimitForLooping = frameLimit; }

    public WSIMapType getMapType() { return mapType; }

    public void setMapType(WSIMapType mapType) { this.mapType = mapType; }

    public void moveCamera(WCameraPosition position) { cameraPosition = position; }

    public EventBus getEventBus() { return eventBus; }

    public WSIMarkerView addMarker(WSIMarkerViewOptions options) {
        WSIMarkerView marker = new WSIMarkerView(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(WSIMarkerView marker) { markers.remove(marker); }

    /** Null: nothing is drawn, so there is no visible area. */
    public LatLngBounds getScreenBounds() { return null; }

    /** Null: nothing is drawn, so there is no projection to the screen. */
    public PointF convertToScreenLocation(LatLng location) { return null; }

    private static final class NamedRasterLayer extends WSIMapRasterLayer {
        private final String name;

        NamedRasterLayer(String name) { this.name = name; }

        @Override public String getName() { return name; }

        /** Null: this stand-in has no legends. */
        @Override public String getLegendName(WSIMapRasterLayerTimeDisplayMode timeDisplayMode, boolean englishUnits) { return null; }
    }

    private static final class NamedGeoOverlay extends WSIMapGeoOverlay {
        private final String name;

        NamedGeoOverlay(String name) { this.name = name; }

        @Override public String getName() { return name; }

        @Override public void turnOnOverlay(WSIMapView mapView) {}

        @Override public void turnOffOverlay(WSIMapView mapView) {}
    }
}
