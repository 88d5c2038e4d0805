/*
 * Stores whether the weather banner should be shown, as a debug override written into the app's
 * shared preferences through Persistence.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager

object SaveWeatherVisibilityUseCase {
    fun saveWeatherVisibility(context: Context, isVisible: Boolean) {
        val persistence = AppStateManager.getSharedPreferences(context)
        Persistence.setDebugWeatherBannerOverride(persistence, isVisible)
    }
}
