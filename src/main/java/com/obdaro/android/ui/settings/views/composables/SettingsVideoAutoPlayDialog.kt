/*
 * A modal Compose dialog offers three video auto-play choices (enabled, Wi-Fi only, disabled) as a
 * radio list and saves the confirmed choice through SettingsViewModel. Whether it shows depends on
 * the isVideoAutoPlayModalVisible flag in the view model's uiState. Both dismissal and the OK
 * button clear that flag. The highlighted choice lives in remembered local state seeded from
 * defaultOptionIndex. Dismissing resets it to that default, while OK hands the chosen label's list
 * index to saveAutoPlayVideosSetting.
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
import com.obdaro.android.ui.utils.composables.KCustomDialogTitleStyle
import com.newssynergy.farm.R

@Composable
fun SettingsVideoAutoPlayDialog(
    viewModel: SettingsViewModel,
    title: String,
    defaultOptionIndex: Int,
) {
    // List order fixes the saved index: the enabled label is 0, Wi-Fi only is 1 and disabled is 2,
    // so defaultOptionIndex must lie in 0..2 or the lookups below throw.
    val optionsList = listOf(
        stringResource(id = R.string.enabled),
        stringResource(id = R.string.wifi_only),
        stringResource(id = R.string.disabled)
    )

    val context = LocalContext.current
    // The initial value is computed only once, while this composable stays in composition, so a
    // later change to defaultOptionIndex does not reselect anything by itself; the pair splits
    // into the current label and its setter.
    val (selectedOption, onOptionSelected) = remember { mutableStateOf(optionsList[defaultOptionIndex]) }

    // The early return comes after remember, so the selection keeps its slot while the dialog is
    // hidden.
    if (!viewModel.uiState.isVideoAutoPlayModalVisible) {
        return
    }

    // Back presses and outside taps land here, hiding the dialog and reverting the selection so
    // that reopening shows the default rather than the abandoned choice.
    Dialog(
        onDismissRequest = {
            viewModel.uiState.isVideoAutoPlayModalVisible = false
            onOptionSelected(optionsList[defaultOptionIndex])
        },
    ) {
        Surface(
            modifier = Modifier.width(289.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 21.dp),
                        style = KCustomDialogTitleStyle
                    )
                    Column {
                        // Tapping either the whole row or its radio button selects that label, and
                        // each button is checked by comparing label strings.
                        optionsList.forEach { option ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onOptionSelected(option) }
                                    .padding(start = 10.dp)
                                    .height(45.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                RadioButton(
                                    selected = (option == selectedOption),
                                    onClick = { onOptionSelected(option) },
                                    colors = RadioButtonDefaults.colors(Color.Black)
                                )
                                Text(text = option)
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
                        // The five-argument call resolves to the private top-level function below,
                        // not to the local single-String setter that shares its name.
                        TextButton(
                            onClick = {
                                onOptionSelected(
                                    viewModel,
                                    context,
                                    optionsList,
                                    selectedOption,
                                    onOptionSelected
                                )
                            },
                        ) {
                            Text(text = "OK")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Saves the position of selectedOption in optionsList, so picking the Wi-Fi only label stores 1,
 * then sets the local selection to that label and closes the dialog.
 */
private fun onOptionSelected(
    viewModel: SettingsViewModel,
    context: Context,
    optionsList: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    viewModel.saveAutoPlayVideosSetting(context, optionsList.indexOf(selectedOption))
    onOptionSelected(selectedOption)
    // Hiding happens last, after the setting has been handed to the view model.
    viewModel.uiState.isVideoAutoPlayModalVisible = false
}
