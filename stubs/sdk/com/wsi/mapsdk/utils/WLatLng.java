// Stand-in for WSI map SDK WLatLng (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.utils;

public final class WLatLng {
    private final double latitude;
    private final double longitude;

    public WLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
