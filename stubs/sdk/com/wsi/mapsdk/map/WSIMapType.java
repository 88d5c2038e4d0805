// Stand-in for WSI map SDK WSIMapType (com.wsi.mapsdk, vendor SDK, not served).
package com.wsi.mapsdk.map;

public enum WSIMapType { LIGHT, DARK, SATELLITE_LIGHT, SATELLITE_DARK }
