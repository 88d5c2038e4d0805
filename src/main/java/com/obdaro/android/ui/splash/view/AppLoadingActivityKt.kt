/*
 * Constants for the loading screen; the referring-intent extra key is prefixed with its class tag.
 */
package com.obdaro.android.ui.splash.view

const val MLN_SETTING_LOCATION_PROVIDER = "MLN-SETTINGS"

private val kClassTag = "AppLoadingActivity"

internal val kExtraReferringIntent = "$kClassTag.EXTRA_REFERRING_INTENT"
