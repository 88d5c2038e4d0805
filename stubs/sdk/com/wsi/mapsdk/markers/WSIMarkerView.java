// Stand-in for WSI map SDK WSIMarkerView (com.wsi.mapsdk, vendor SDK, not served): a marker's icon,
// position and opacity.
package com.wsi.mapsdk.markers;

import com.weather.pangea.model.overlay.Icon;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMarkerView {
    private final Icon icon;
    private WLatLng position;
    private float opacity = 1f;

    public WSIMarkerView(WSIMarkerViewOptions options) {
        icon = options.getIcon();
        position = options.getPosition();
    }

    public WLatLng getPosition() { return position; }

    public void setPosition(WLatLng position) { this.position = position; }

    public float getOpacity() { return opacity; }

    public void setOpacity(float opacity) { this.opacity = opacity; }
}
