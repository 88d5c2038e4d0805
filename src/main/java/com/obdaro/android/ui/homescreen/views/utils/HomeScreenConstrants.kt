/*
 * Column count for the two-column home screen grids and span lookups.
 */
package com.obdaro.android.ui.homescreen.views.utils

internal const val kMaxColumns = 2
