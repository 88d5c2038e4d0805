package com.obdaro.android.ui.onboarding.views

import android.content.Context
import com.obdaro.android.ui.application.AppStateManager

/**
 * The tooltips shown once, kept in the app's preferences.
 */
object ToolTipHelper {
    private const val DRAWER_SHOWN = "ToolTipHelper.DRAWER_SHOWN"

    /**
     * The onboarding has introduced the app, so the drawer's tooltip counts as shown (this app's
     * screens show no such tooltip yet).
     */
    fun markDrawerDrawerAsShown(context: Context) =
        AppStateManager.getSharedPreferences(context).edit().putBoolean(DRAWER_SHOWN, true).apply()
}
