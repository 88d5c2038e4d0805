package com.obdaro.android.data.ads.networks.gam.stream

import com.google.android.gms.ads.nativead.NativeAd
import com.google.common.hash.HashFunction
import com.google.common.hash.Hashing
import com.ixrotor.android.mln.streams.adapter.StreamData
import kotlin.text.Charsets

/**
 * Ad Stream Data for Google Dfp Native Ads
 *
 * @property nativeAd the NativeAd to display in the stream
 * @property id the computed ID of the NativeAd (hash of assets within ad)
 * @property isWide if the ad content spans the screen (non inset containers) horizontally
 *
 * @property imageUrl property used to load the ad content image
 *
 */
data class GamAdStreamData(
    val nativeAd: NativeAd,
    override val id: String,
    override val isWide: Boolean,
    val imageUrl: String
) : StreamData, StreamData.Spannable, StreamData.Destroyable {

    /**
     * Destroys the wrapped NativeAd, which should not be used afterwards.
     */
    override fun destroy() {
        nativeAd.destroy()
    }

    companion object {

        @JvmField
        val HASH_FUNCTION: HashFunction = Hashing.goodFastHash(12)

        /**
         * Creates a GamAdStreamData instance from a NativeAd
         *
         * @param nativeAd the nativeAd to use to build the GamAdStreamData object
         * @param isWide is the ad spanning the screen horizontally (non inset container)
         * @return a fully built instance of GamAdStreamData
         */
        @JvmStatic
        fun fromUnifiedNativeAd(nativeAd: NativeAd, isWide: Boolean): GamAdStreamData {
            // Only the first image is used; an ad with no images, or whose first image has no URI,
            // throws IllegalStateException instead of producing data.
            val imageUrl = nativeAd.images.firstOrNull()?.uri?.toString()
                ?: error("Stream Ad must have valid image asset")

            // The ID is derived only from headline, body, image URL and isWide, so two ads with
            // the same assets and width get the same ID.
            val hash = HASH_FUNCTION.newHasher().apply {
                nativeAd.headline?.let { putString(it, Charsets.UTF_8) }
                nativeAd.body?.let { putString(it, Charsets.UTF_8) }
                putString(imageUrl, Charsets.UTF_8)
                putBoolean(isWide)
            }.hash().toString()

            return GamAdStreamData(nativeAd, hash, isWide, imageUrl)
        }

    }
}
