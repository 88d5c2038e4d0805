package com.obdaro.android.ui.homescreen.views.fragments

/**
 * The first divider is at index 4 and the ad slot directly after at index 5.
 */
private const val kFirstDivider = 4
private const val kAdsPosition = 5
