/*
 * Holds a settings row's title, its subtitle and the action run when the row is clicked.
 */
package com.obdaro.android.ui.settings.views.composables.model

data class SettingsRowData(val title: String, val subtitle: String, val onClickAction: () -> Unit)
