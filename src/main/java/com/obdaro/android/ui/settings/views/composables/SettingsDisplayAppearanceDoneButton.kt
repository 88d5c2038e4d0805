/*
 * Provides a fixed "Done" label as composable slot content, and leaves any tap action to the
 * caller that places it.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle
import com.newssynergy.farm.R

/**
 * The RowScope receiver means it can only be invoked inside a Row-scoped slot, and tintColor is
 * resolved at each composition.
 */
internal val settingsDisplayAppearanceDoneButton: @Composable RowScope.() -> Unit = {
    Text("Done", style = kCustomDialogButtonStyle(colorResource(id = R.color.tintColor)))
}
