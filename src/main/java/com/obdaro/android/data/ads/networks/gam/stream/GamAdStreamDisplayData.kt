package com.obdaro.android.data.ads.networks.gam.stream

import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * @property adView the AdManagerAdView to display in the stream
 * @property id the ID of the AdManagerAdView
 * @property isWide if the ad content spans the screen (non inset containers) horizontally
 *
 * @constructor
 * Creates a StreamData object for a GAM AdManagerAdView
 *
 * @param adView the AdManagerAdView to display in the stream
 * @param id the pre-determined ID of the AdManagerAdView
 * @param isWide if the ad content spans the screen (non inset containers) horizontally
 *
 */
data class GamAdStreamDisplayData(
    val adView: AdManagerAdView,
    override val id: String,
    override val isWide: Boolean
) : StreamData, StreamData.Spannable, StreamData.Destroyable {

    /**
     * Releases the ad view's resources; the view should not be shown again after this.
     */
    override fun destroy() {
        adView.destroy()
    }

}
