/*
 * Settings choices for when videos start playing automatically.
 */
package com.obdaro.android.data.settings.model

enum class VideoAutoPlayType {
    ENABLED,
    WIFI_ONLY,
    DISABLED
}
