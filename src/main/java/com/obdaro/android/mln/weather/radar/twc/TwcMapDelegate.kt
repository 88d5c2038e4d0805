package com.obdaro.android.mln.weather.radar.twc

import com.wsi.mapsdk.map.WSIMapDelegate

/**
 * Passes the map's animation reports (loading, looping, current frame) on to the radar view model.
 */
class TwcMapDelegate(private val viewModel: TwcRadarViewModel) : WSIMapDelegate {

    override fun onRasterLayerLoadingChanged(isLoading: Boolean) {
        viewModel.setLoading(isLoading)
    }

    override fun onRasterLayerLoopingChanged(isLooping: Boolean) {
        viewModel.setIsLooping(isLooping)
    }

    override fun onRasterLayerFrameChanged(frameTimeMillis: Long?, frame: Int, totalFrames: Int, pastFrames: Int?) {
        viewModel.setProgress(frameTimeMillis, frame, totalFrames, pastFrames)
    }
}
