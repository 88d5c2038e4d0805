// Stand-in for Pangea LatLngBounds (com.weather.pangea, vendor SDK, not served): a map's visible area.
package com.weather.pangea.geom;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getNortheast() { return northeast; }
}
