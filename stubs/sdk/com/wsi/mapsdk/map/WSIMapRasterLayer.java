// Stand-in for a WSI map SDK raster (weather tile) layer (com.wsi.mapsdk, vendor SDK, not served);
// the stand-in WSIMap offers a few named ones.
package com.wsi.mapsdk.map;

public abstract class WSIMapRasterLayer {
    public abstract String getName();

    public abstract String getLegendName(WSIMapRasterLayerTimeDisplayMode timeDisplayMode, boolean englishUnits);
}
