// Stand-in for WSI map SDK WSIMap (com.wsi.mapsdk, vendor SDK, not served): keeps the settings and
// markers it is given; it draws nothing and offers no raster layers or overlays.
package com.wsi.mapsdk.map;

import android.graphics.PointF;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.wsi.mapsdk.markers.WSIMarkerView;
import com.wsi.mapsdk.markers.WSIMarkerViewOptions;
import com.wsi.mapsdk.utils.WCameraPosition;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSIMap {
    private final EventBus eventBus = new EventBus();
    private final List<WSIMarkerView> markers = new ArrayList<>();
    private Object delegate;
    private WSIMapRasterLayer activeRasterLayer;
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private int frameLimitForLooping;
    private WSIMapType mapType = WSIMapType.LIGHT;
    private WCameraPosition cameraPosition;

    public void setDelegate(Object delegate) { this.delegate = delegate; }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() { return Collections.emptyList(); }

    public List<WSIMapGeoOverlay> getAllGeoOverlays() { return Collections.emptyList(); }

    public WSIMapRasterLayer getActiveRasterLayer() { return activeRasterLayer; }

    public void setActiveRasterLayer(WSIMapRasterLayer layer, WSIMapView mapView) { activeRasterLayer = layer; }

    public void setActiveRasterLayerTransparency(WSIMapRasterLayer layer, int transparencyPercent) {}

    public void setActiveRasterLayerTilesTime(long timeMillis, WSIMapSelectMode selectMode) {}

    public WSIMapRasterLayerTimeDisplayMode getActiveRasterLayerTimeDisplayMode() { return timeDisplayMode; }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) { timeDisplayMode = mode; }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() { return dataDisplayMode; }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) { dataDisplayMode = mode; }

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
}
