// Stand-in for Baron Velocity Weather WeatherMapExt (vendor SDK, not served): reports the map ready and
// loaded, keeps the map settings and tile layers it is given, and draws, animates and loads nothing.
package com.baronservices.velocityweather.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baronservices.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WeatherMapExt {
    /** The SDK's built-in map products; this stand-in has none. */
    public enum Product {
        ;

        public String getCode() { return name(); }
    }

    private final List<Layer> layers = new ArrayList<>();
    private boolean loaded;
    private boolean legendVisible;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);

    public WeatherMapExt(WeatherMapView mapView, Context context, WeatherMap.OnCreateWeatherMapListener listener) {
        // Reported after construction, as the SDK does once the map is up.
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onWeatherMapReady();
            loaded = true;
            listener.onWeatherMapLoaded(null);
        });
    }

    public boolean isLoaded() { return loaded; }

    public void addMapProduct(Product product, float opacity) {}

    public void removeMapProduct(Product product) {}

    public void addTileProduct(String code, String config, float opacity, float timestep, boolean animated, float zIndex) {
        layers.add(new TileProductLayer(code));
    }

    public List<Layer> getLayersByType(Class<?> type) {
        List<Layer> result = new ArrayList<>();
        for (Layer layer : layers) {
            if (type.isInstance(layer)) result.add(layer);
        }
        return result;
    }

    public void removeTileProduct(TileProductLayer layer) { layers.remove(layer); }

    public void setNWSAlertPolygonsEnabled(boolean enabled) {}

    public void setLayersOpacity(float opacity) {}

    public void setRefreshPeriod(int minutes) {}

    public void startAnimation(WeatherMap.AnimationLoadingProgressListener listener) {}

    public void stopAnimation() {}

    public void setOnWeatherMapLongClickListener(WeatherMap.OnWeatherMapLongClickListener listener) {}

    public void setOnWeatherMapDelegate(WeatherMap.OnWeatherMapDelegate delegate) {}

    public void setOnWeatherMapProductInstancesListener(WeatherMap.OnWeatherMapProductInstancesListener listener) {}

    public boolean isLegendViewVisible() { return legendVisible; }

    public void showLegendView() { legendVisible = true; }

    public void hideLegendView() { legendVisible = false; }

    public int getMapType() { return mapType; }

    public void setMapType(int mapType) { this.mapType = mapType; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void moveCamera(LatLng target, float zoom) { cameraPosition = CameraPosition.fromLatLngZoom(target, zoom); }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
