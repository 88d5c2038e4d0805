/*
 * Keys for the autoplay and appearance settings, and the three strings the appearance setting is
 * saved as.
 */
package com.obdaro.android.data.preferences

// User preference shared preferences constants
object UserPreferenceConstants {
    /**
     * Autoplay values are not taken from these constants; the repository stores the enum's string
     * form.
     */
    const val kVideoAutoPlayKey = "KEY_AUTOPLAY"
    const val kDisplayAppearance = "Persistence.DISPLAY_APPEARANCE"

    const val kDisplayAppearanceLightValue = "LIGHT"
    const val kDisplayAppearanceDarkValue = "DARK"
    const val kDisplayAppearanceSystemValue = "SYSTEM"

    const val disabled_value = "DISABLED"
    const val enabled_value = "ENABLED"
}
