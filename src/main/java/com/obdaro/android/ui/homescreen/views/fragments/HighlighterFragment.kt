package com.obdaro.android.ui.homescreen.views.fragments

/**
 * Here the first divider comes at index 3 and the ad slot follows at index 4.
 */
private const val kFirstDividerPos = 3
private const val kAdsPosition = 4
