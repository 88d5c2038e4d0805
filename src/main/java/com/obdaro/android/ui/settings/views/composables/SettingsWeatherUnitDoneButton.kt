/*
 * Gives a plain "Done" label in the dialog button style as reusable content; the surrounding
 * button decides what a tap does.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle
import com.newssynergy.farm.R

/**
 * Typed as a RowScope extension, so the label can only be emitted from a Row-scoped slot, with
 * tintColor looked up while composing.
 */
internal val settingsWeatherUnitDoneButton: @Composable RowScope.() -> Unit = {
    Text("Done", style = kCustomDialogButtonStyle(colorResource(id = R.color.tintColor)))
}
