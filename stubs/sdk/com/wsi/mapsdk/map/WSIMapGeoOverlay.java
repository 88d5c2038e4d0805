// Stand-in for a WSI map SDK geo overlay (com.wsi.mapsdk, vendor SDK, not served); the stand-in
// WSIMap offers a few named ones.
package com.wsi.mapsdk.map;

public abstract class WSIMapGeoOverlay {
    public abstract String getName();

    public abstract void turnOnOverlay(WSIMapView mapView);

    public abstract void turnOffOverlay(WSIMapView mapView);
}
