// Stand-in for Baron Velocity Weather WeatherMapView (vendor SDK, not served): a frame holding the
// Google MapView (id wm_WeatherMapView_GoogleMapView from the app's resources) and passing it the
// lifecycle calls.
package com.baronservices.velocityweather.Map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;

public class WeatherMapView extends FrameLayout {
    private final MapView googleMapView;

    public WeatherMapView(Context context) { this(context, null); }

    public WeatherMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        googleMapView = new MapView(context);
        googleMapView.setId(getResources().getIdentifier("wm_WeatherMapView_GoogleMapView", "id", context.getPackageName()));
        addView(googleMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) { googleMapView.onCreate(savedInstanceState); }

    public void onResume() { googleMapView.onResume(); }

    public void onSaveInstanceState(Bundle outState) { googleMapView.onSaveInstanceState(outState); }

    public void onPause() { googleMapView.onPause(); }

    public void onDestroy() { googleMapView.onDestroy(); }

    public void onLowMemory() { googleMapView.onLowMemory(); }
}
