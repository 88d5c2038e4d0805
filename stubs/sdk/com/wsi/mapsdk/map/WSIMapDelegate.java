// Stand-in for the WSI map SDK's map delegate (com.wsi.mapsdk, vendor SDK, not served): the callbacks
// this stand-in's WSIMap makes about the active raster layer's animation.
package com.wsi.mapsdk.map;

public interface WSIMapDelegate {
    void onRasterLayerLoadingChanged(boolean isLoading);

    void onRasterLayerLoopingChanged(boolean isLooping);

    /** frameTimeMillis and pastFrames may be null when the frame has no time. */
    void onRasterLayerFrameChanged(Long frameTimeMillis, int frame, int totalFrames, Integer pastFrames);
}
