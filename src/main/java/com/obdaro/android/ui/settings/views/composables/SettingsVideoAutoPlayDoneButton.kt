/*
 * Supplies the same "Done" label as slot content, with the dialog button style and no tap handling
 * of its own.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle
import com.newssynergy.farm.R

/**
 * Because colorResource runs during composition, the tint follows the current resource
 * configuration, and the RowScope receiver confines its use to Row slots.
 */
internal val settingsVideoAutoPlayDoneButton: @Composable RowScope.() -> Unit = {
    Text("Done", style = kCustomDialogButtonStyle(colorResource(id = R.color.tintColor)))
}
