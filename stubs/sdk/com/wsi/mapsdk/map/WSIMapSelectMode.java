// Stand-in for WSI map SDK WSIMapSelectMode (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.map;

public enum WSIMapSelectMode { FLOOR }
