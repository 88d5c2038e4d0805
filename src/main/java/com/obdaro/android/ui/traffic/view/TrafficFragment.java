/*
 * Hosts a Google MapView showing live traffic for the traffic subcategory, forwarding the
 * fragment's lifecycle calls to the MapView. The view is rebuilt in onCreateView, the map is
 * requested asynchronously in onStart, and onMapReady applies one-time UI settings and centres the
 * camera on the app's detected location. The MapView's own saved state is nested in the fragment's
 * bundle under "mapViewSaveState" and handed back to MapView.onCreate when the view is created
 * again.
 */
package com.obdaro.android.ui.traffic.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.newssynergy.farm.R;

public class TrafficFragment extends SubcategoryBaseFragment
		implements OnMapReadyCallback {

    /**
     * Replaced on every onMapReady call; mapInitialized guards the one-time setup so repeated
     * onStart callbacks don't reset settings or the camera.
     */
    private GoogleMap map;
    private MapView mapView;
    private boolean mapInitialized = false;

    /**
     * Builds the fragment with arguments the base class derives from the URI.
     */
    public static TrafficFragment newInstance(final MlnUri uri) {
        TrafficFragment pF = new TrafficFragment();
        pF.setArguments(SubcategoryBaseFragment.createArguments(uri));
        return pF;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onSaveInstanceState(final Bundle pSavedInstanceState) {
        // Copies the outgoing bundle so MapView writes into its own bundle, stored under the key
        // that onCreateView reads back.
        final Bundle mapViewSaveState = new Bundle(pSavedInstanceState);
        mapView.onSaveInstanceState(mapViewSaveState);
        pSavedInstanceState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(pSavedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflater.getContext();
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_traffic, null);
        // When a view is created again while an earlier MapView still exists, the old one is
        // destroyed before the new one replaces it.
        if (mapView != null) {
            mapView.onDestroy();
        }
        mapView = rootView.findViewById(R.id.mapview);
        // Reset so the next onMapReady configures the newly created map.
        mapInitialized = false;

        Bundle mapViewSaveState = savedInstanceState != null
                ? savedInstanceState.getBundle("mapViewSaveState")
                : null;

        // A null bundle, on first creation, starts the MapView with no saved state.
        mapView.onCreate(mapViewSaveState);

        return rootView;
    }

    public void onStart() {
        super.onStart();
        if (mapView != null)  {
            // The map arrives later through onMapReady; onStart can run many times, which is why
            // setup is guarded by mapInitialized.
            mapView.getMapAsync(this);
        }
    }

    protected SubcategoryType getSubcatType() {
        return SubcategoryType.TRAFFIC;
    }

    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Nulled after destruction so the other lifecycle forwards skip it.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if (!mapInitialized) {
            googleMap.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.setTrafficEnabled(true);

            // Either fine or coarse permission is enough; otherwise the my-location layer
            // stays off, since enabling it without permission throws.
            boolean locationGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;

            // False leaves the my-location layer off.
            map.setMyLocationEnabled(locationGranted);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // The camera jumps, without animation, to the detected location at fixed zoom level
            // 10.
            Location loc = AppStateManager.INSTANCE.getDetectedLocation();
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 10);
            map.moveCamera(update);

            mapInitialized = true;
        }
    }
}
