package com.obdaro.android.ui.homescreen.views.fragments

/**
 * The divider sits at index 1, right before the ad slot at index 2.
 */
private const val kFirstDivider = 1
private const val kAdsPosition = 2
