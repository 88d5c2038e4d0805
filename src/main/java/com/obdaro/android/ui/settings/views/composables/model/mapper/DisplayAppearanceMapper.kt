/*
 * Converts the display appearance setting between the DisplayAppearanceType enum, a zero-based
 * option position (0 light, 1 dark, 2 system) and the AppCompatDelegate night-mode constants. Each
 * mapping handles LIGHT and DARK explicitly and sends everything else to the system-following
 * choice. As a result, SYSTEM and any unlisted type or position share that fallback.
 */
package com.obdaro.android.ui.settings.views.composables.model.mapper

import androidx.appcompat.app.AppCompatDelegate
import com.obdaro.android.data.settings.model.DisplayAppearanceType

object DisplayAppearanceMapper {
    private const val kDisplayAppearanceLight = 0
    private const val kDisplayAppearanceDark = 1
    private const val kDisplayAppearanceSystem = 2
    /**
     * Because of the else branch, a new DisplayAppearanceType constant compiles without change and
     * maps to position 2.
     */
    fun mapDisplaySettingValueToPosition(videoAutoPlayState: DisplayAppearanceType): Int {
        return when (videoAutoPlayState) {
            DisplayAppearanceType.LIGHT -> {
                kDisplayAppearanceLight
            }

            DisplayAppearanceType.DARK -> {
                kDisplayAppearanceDark
            }

            // Defaulting otherwise to System in next line
            else -> kDisplayAppearanceSystem
        }
    }

    /**
     * The result is a night-mode value of the kind AppCompatDelegate.setDefaultNightMode accepts;
     * SYSTEM and any other type give MODE_NIGHT_FOLLOW_SYSTEM.
     */
    fun mapDisplayAppearanceTypeToSystemValue(newAppearanceType: DisplayAppearanceType): Int {
        return when (newAppearanceType) {
            DisplayAppearanceType.LIGHT -> {
                AppCompatDelegate.MODE_NIGHT_NO
            }

            DisplayAppearanceType.DARK -> {
                AppCompatDelegate.MODE_NIGHT_YES
            }

            // Defaulting otherwise to System in next line
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }

    /**
     * Any position other than 0 or 1, such as 2 or -1, yields SYSTEM.
     */
    fun mapDisplayAppearancePositionToEnum(optionPosition: Int): DisplayAppearanceType {
        return when (optionPosition) {
            kDisplayAppearanceLight -> {
                DisplayAppearanceType.LIGHT
            }

            kDisplayAppearanceDark -> {
                DisplayAppearanceType.DARK
            }

            // Defaulting otherwise to System in next line
            else -> DisplayAppearanceType.SYSTEM
        }
    }
}
