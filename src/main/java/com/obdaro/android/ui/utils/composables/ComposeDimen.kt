/*
 * Fixed dp sizes and paddings for toolbar and settings layouts, each a top-level constant.
 */
package com.obdaro.android.ui.utils.composables

import androidx.compose.ui.unit.dp

val KToolbarIconSize = 22.dp
val KToolbarIconBoxWidth = 60.dp
val KToolbarDebugMenuWidth = 220.dp
val kSettingsStartPadding = 19.dp
val kSettingsEndPadding = 61.dp
val kSettingsTopPadding = 15.dp
val kSettingsBottomPadding = 16.dp
val kSettingsScapeBetweenText = 2.dp
