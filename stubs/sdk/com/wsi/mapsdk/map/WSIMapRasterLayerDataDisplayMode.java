// Stand-in for WSI map SDK WSIMapRasterLayerDataDisplayMode (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerDataDisplayMode { LOOPING, STATIC }
