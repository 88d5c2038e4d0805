// Stand-in for WSI map SDK WCameraPosition (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.utils;

public final class WCameraPosition {
    private final WLatLng target;
    private final double zoom;

    private WCameraPosition(WLatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static WCameraPosition newLatLngZoom(WLatLng target, double zoom) { return new WCameraPosition(target, zoom); }
}
