// Stand-in for WSI map SDK WSIMapView (com.wsi.mapsdk, vendor SDK, not served): a view that draws
// nothing and reports ready once created; authorized once an API key is set.
package com.wsi.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class WSIMapView extends View {
    private static String apiKey;

    private final WSIMap wsiMap = new WSIMap();
    private boolean created;
    private boolean destroyed;

    public WSIMapView(Context context) { super(context); }

    public WSIMapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public static void setApiKey(Context context, String key) { apiKey = key; }

    public static void initBeforeCreate(Context context) {}

    public static boolean isAuthorized() { return apiKey != null && !apiKey.isEmpty(); }

    public void onCreate(Bundle savedInstanceState) { created = true; }

    public void setOnMapReadyCallback(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(this));
    }

    public boolean isReady() { return created && !destroyed; }

    public WSIMap getWsiMap() { return wsiMap; }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() { destroyed = true; }

    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle outState) {}

    public interface OnMapReadyCallback {
        void onMapReady(WSIMapView mapView);
    }
}
