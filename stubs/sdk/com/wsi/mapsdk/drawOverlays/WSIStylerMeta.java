// Stand-in for WSI map SDK WSIStylerMeta (com.wsi.mapsdk, vendor SDK, not served): the global unit flag.
package com.wsi.mapsdk.drawOverlays;

public final class WSIStylerMeta {
    public static boolean englishUnits;

    private WSIStylerMeta() {}
}
