/*
 * Shows a modal for choosing between the Celsius and Fahrenheit weather units, shown or hidden by
 * the isWeatherUnitModalVisible flag on the settings view model's UI state. The dialog keeps a
 * local pending choice that starts from the passed index, and tapping a row or its radio button
 * only changes that local choice. Pressing the okay button saves the position of the chosen label
 * through the view model and hides the dialog. Dismissing hides it and resets the choice to the
 * starting index.
 */
package com.obdaro.android.ui.settings.views.composables

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonTextStyle
import com.obdaro.android.ui.utils.composables.KCustomDialogTitleStyle
import com.newssynergy.farm.R

@Composable
fun SettingsWeatherUnitDialog(
    viewModel: SettingsViewModel,
    title: String,
    index: Int
) {
    // The list order defines the saved value: position 0 is the celsius string and position 1 the
    // fahrenheit string. The index argument must be 0 or 1, or options[index] throws.
    val options = listOf(
        stringResource(R.string.celsius), stringResource(R.string.fahrenheit)
    )
    val context = LocalContext.current

    // The state is remembered before the visibility check, so it keeps its slot and value while
    // the dialog is hidden. Its initial value is read from index only once, when the state is
    // first created.
    val (selectedOption, onOptionSelected) = remember { mutableStateOf(options[index]) }

    // Nothing is drawn while the flag is false, but the remembered selection above is still kept.
    if (!viewModel.uiState.isWeatherUnitModalVisible) {
        return
    }

    // A back press or a tap outside drops the pending choice by restoring options[index], so
    // reopening shows the starting unit rather than an unsaved pick.
    Dialog(
        onDismissRequest = {
            viewModel.uiState.isWeatherUnitModalVisible = false
            onOptionSelected.invoke(options[index])
        },
    ) {
        Surface(
            modifier = Modifier
                .width(289.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        title,
                        modifier =
                        Modifier
                            .padding(
                                horizontal = 24.dp,
                                vertical = 21.dp
                            ),
                        style = KCustomDialogTitleStyle
                    )

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        options.forEach {
                            // The whole row is clickable, so tapping the label also selects.
                            // Because clickable comes before padding, the touch area includes the
                            // 10dp start padding.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        onOptionSelected.invoke(it)
                                    }
                                    .padding(start = 10.dp)
                                    .height(45.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The button's own click does the same as the row click, so both
                                // update the same local state.
                                RadioButton(
                                    selected = it == selectedOption,
                                    onClick = { onOptionSelected.invoke(it) },
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = Color.Black
                                    )
                                )
                                Text(text = it)
                            }
                        }
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 16.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // This is the only path that persists a choice. Dismissing never calls the
                        // view model's save.
                        TextButton(
                            onClick = {
                                onOptionSelected(
                                    viewModel = viewModel,
                                    context = context,
                                    optionsList = options,
                                    selectedOption = selectedOption,
                                    onOptionSelected = onOptionSelected
                                )
                            },
                            content = {
                                Text(
                                    text = stringResource(R.string.okay),
                                    style = kCustomDialogButtonTextStyle
                                )
                            })
                    }
                }
            }
        }
    }
}

/**
 * Commits the pending choice. indexOf maps the label back to its position, for example Fahrenheit
 * gives 1. Because selectedOption always comes from optionsList, the result is never -1. The
 * selection is then set to the value it already has, and the dialog is hidden only after the save
 * call.
 */
private fun onOptionSelected(
    viewModel: SettingsViewModel,
    context: Context,
    optionsList: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    viewModel.saveWeatherUnitSetting(
        context,
        optionsList.indexOf(selectedOption)
    )
    onOptionSelected.invoke(selectedOption)
    viewModel.uiState.isWeatherUnitModalVisible = false
}
