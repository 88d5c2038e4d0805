/*
 * Shows a modal dialog where the user picks light, dark or system appearance with radio buttons,
 * and saves the choice only when OK is pressed. Visibility is read from the view model's UI state.
 * A tentative selection is kept in remembered local state. On OK, the private helper maps that
 * selection back to its list position, saves it, and hides the dialog. Dismissing hides the dialog
 * and resets the tentative selection to the option at `index`.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.utils.composables.KCustomDialogTitleStyle
import com.newssynergy.farm.R

/**
 * `index` picks the initially selected option and must be 0, 1 or 2; any other value throws when
 * `optionsList[index]` is read.
 */
@Composable
fun SettingsDisplayAppearanceDialog(
    viewModel: SettingsViewModel,
    title: String,
    index: Int
) {
    // The position in this list is the number that gets saved, so the order fixes the mapping:
    // light is 0, dark is 1 and system is 2.
    val optionsList = listOf(
        stringResource(R.string.appearance_light_text),
        stringResource(R.string.appearance_dark_text),
        stringResource(R.string.appearance_system_text)
    )

    // The context is read here during composition because the click lambdas below are not
    // composable and cannot read `LocalContext` themselves.
    val context = LocalContext.current

    // `remember` has no keys, so the initial value is computed once and later changes to `index`
    // do not reset it. Because this call comes before the visibility check, the state survives
    // while the dialog is hidden.
    val (selectedOption, onOptionSelected) = remember { mutableStateOf(optionsList[index]) }

    // When the dialog is hidden, the function returns before building the Dialog.
    if (!viewModel.uiState.isDisplayAppearanceModalVisible) {
        return
    }

    // Dismissing closes the dialog and restores the initially selected option
    Dialog(onDismissRequest = {
        viewModel.uiState.isDisplayAppearanceModalVisible = false
        onOptionSelected(optionsList[index])
    }) {
        Surface(
            modifier = Modifier.width(289.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = title,
                        style = KCustomDialogTitleStyle,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 21.dp)
                    )
                    Column {
                        // Tapping a row or its radio button only changes the tentative selection;
                        // nothing is saved until OK is pressed.
                        optionsList.forEach { text ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onOptionSelected(text) }
                                    .padding(start = 10.dp)
                                    .height(45.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The selected state is found by comparing label text, so each
                                // label must be distinct.
                                RadioButton(
                                    selected = (text == selectedOption),
                                    onClick = { onOptionSelected(text) },
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = Color.Black
                                    )
                                )
                                Text(
                                    text = text
                                )
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(end = 16.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The handler receives the `selectedOption` value from the current
                        // composition, which is the latest choice the user tapped.
                        TextButton(
                            onClick = {
                                onOptionSelected(
                                    viewModel = viewModel,
                                    context = context,
                                    optionsList = optionsList,
                                    selectedOption = selectedOption,
                                    onOptionSelected = onOptionSelected
                                )
                            }
                        ) {
                            Text(
                                text = stringResource(R.string.okButton),
                                color = Color.Black,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Resolves the selection to its list position with `indexOf` and saves that number. For example,
 * if "dark" is selected, 1 is saved. The selection always comes from `optionsList`, so `indexOf`
 * does not return -1 here.
 */
private fun onOptionSelected(
    viewModel: SettingsViewModel,
    context: Context,
    optionsList: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
) {
    val saveIndex = optionsList.indexOf(selectedOption)
    viewModel.saveDisplayAppearanceSetting(context, saveIndex)
    // Writing the saved option back into the remembered state means reopening the dialog shows the
    // saved choice. Without it, the dismiss reset would fall back to `index`.
    onOptionSelected(selectedOption)
    // The dialog is hidden only after saving, so a failed save leaves it open.
    viewModel.uiState.isDisplayAppearanceModalVisible = false
}
