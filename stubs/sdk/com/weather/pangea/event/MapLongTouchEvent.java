// Stand-in for Pangea MapLongTouchEvent (com.weather.pangea, vendor SDK, not served): a long press on
// the map; this stand-in's map draws nothing and posts none.
package com.weather.pangea.event;

import com.weather.pangea.geom.LatLng;

public final class MapLongTouchEvent {
    private final LatLng centerLatLng;

    public MapLongTouchEvent(LatLng centerLatLng) { this.centerLatLng = centerLatLng; }

    public LatLng getCenterLatLng() { return centerLatLng; }
}
