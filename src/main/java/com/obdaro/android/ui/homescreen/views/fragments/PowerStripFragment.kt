package com.obdaro.android.ui.homescreen.views.fragments

private const val kPowerStripMaxColumns = 1
/**
 * With one column the first divider lands at index 2, and the weather row follows at index 3.
 */
private const val kFirstDividerPosition = (kPowerStripMaxColumns + 1)
private const val kWeatherPosition = (kFirstDividerPosition + 1)
