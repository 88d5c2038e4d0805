/*
 * Holds the two colors that style the toolbar: its background and its icon tint.
 */
package com.obdaro.android.ui.homescreen.views.utils.model

import androidx.compose.ui.graphics.Color

data class HomeScreenToolbarStyleParams(
    val background: Color,
    val iconTint: Color,
)
