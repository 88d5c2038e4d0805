// Stand-in for WSI map SDK WSIMarkerViewOptions (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.markers;

import com.weather.pangea.model.overlay.Icon;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMarkerViewOptions {
    private Icon icon;
    private WLatLng position;

    public WSIMarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public WSIMarkerViewOptions position(WLatLng position) {
        this.position = position;
        return this;
    }

    public Icon getIcon() { return icon; }

    public WLatLng getPosition() { return position; }
}
