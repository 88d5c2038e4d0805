/*
 * Converts the video autoplay setting among three forms: the stored preference string, the
 * VideoAutoPlayType enum and a zero-based option position. The constants fix the order 0 ENABLED,
 * 1 WIFI_ONLY, 2 DISABLED, so a type sent through the two position methods comes back unchanged.
 * Every method that takes a string or position falls back to the disabled choice when the input
 * matches nothing.
 */
package com.obdaro.android.ui.settings.views.composables.model.mapper

import android.content.Context
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.newssynergy.farm.R

object AutoPlayVideosMapper {

    private const val kVideoAutoPlayEnabled = 0
    private const val kVideoAutoPlayWifiOnly = 1
    private const val kVideoAutoPlayDisabled = 2

    /**
     * The resource strings are read on each call and compared by equality, so any stored value
     * other than the enabled or wifi-only value yields DISABLED.
     */
    fun mapAutoPlayVideosPreferenceToEnum(context: Context, value: String): VideoAutoPlayType {
        return when (value) {
            context.getString(R.string.enabled_value) -> VideoAutoPlayType.ENABLED
            context.getString(R.string.wifi_only_value) -> VideoAutoPlayType.WIFI_ONLY
            else -> VideoAutoPlayType.DISABLED
        }
    }

    /**
     * This when has no else branch, so a new VideoAutoPlayType constant stops compilation here
     * until it is given a position.
     */
    fun mapAutoPlayVideoValueToPosition(value: VideoAutoPlayType): Int {
        return when (value) {
            VideoAutoPlayType.ENABLED -> kVideoAutoPlayEnabled
            VideoAutoPlayType.WIFI_ONLY -> kVideoAutoPlayWifiOnly
            VideoAutoPlayType.DISABLED -> kVideoAutoPlayDisabled
        }
    }

    /**
     * Any position other than 0 or 1, such as 2 or -1, yields DISABLED.
     */
    fun mapAutoPlayVideoPositionToEnum(value: Int): VideoAutoPlayType {
        return when (value) {
            kVideoAutoPlayEnabled -> VideoAutoPlayType.ENABLED
            kVideoAutoPlayWifiOnly -> VideoAutoPlayType.WIFI_ONLY
            // Defaulting otherwise to Disabled in next line
            else -> VideoAutoPlayType.DISABLED
        }
    }

    /**
     * Position 2 and any out-of-range position return the disabled preference string.
     */
    fun mapAutoPlayVideoPositionToPreferenceValue(
        context: Context,
        optionPosition: Int
    ): String {
        return when (optionPosition) {
            kVideoAutoPlayEnabled -> context.getString(R.string.enabled_value)
            kVideoAutoPlayWifiOnly -> context.getString(R.string.wifi_only_value)
            // Disabled and defaulting
            else -> context.getString(R.string.disabled_value)
        }
    }
}
