// Stand-in for WSI map SDK WSIMapRasterLayerTimeDisplayMode (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerTimeDisplayMode { PAST }
