/*
 * Groups the home screen toolbar's logo, click handlers, notification count and styling into one
 * value.
 */
package com.obdaro.android.ui.homescreen.views.utils.model

/**
 * debugMenuParams is nullable, so the toolbar can be built with no debug menu data.
 */
data class HomeScreenToolbarParams(
    val logoURL: String,
    val onSettingsClick: () -> Unit,
    val onNotificationsClick: () -> Unit,
    val notificationNumber: Int,
    val toolbarStyleParams: HomeScreenToolbarStyleParams,
    val debugMenuParams: HomeScreenToolbarDebugMenuParams?,
)
