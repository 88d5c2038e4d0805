/*
 * Appearance choices: always light, always dark, or following the system setting.
 */
package com.obdaro.android.data.settings.model

enum class DisplayAppearanceType {
    LIGHT,
    DARK,
    SYSTEM
}
