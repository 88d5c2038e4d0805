package com.obdaro.android.ui.onboarding.views

import android.content.Context
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager

/**
 * The onboarding's reads and writes of the app's preferences, over [Persistence].
 */
object AppPreferences {

    /**
     * The push page is due until the user has onboarded push.
     */
    fun showOnboardingPush(context: Context): Boolean = !Persistence.hasOnboardedPush(prefs(context))

    fun getLastOnboardedTime(context: Context): Long = Persistence.getLastOnboardedTime(prefs(context))

    /**
     * Records that the warm welcome finished at [time], so the start goes straight to the home
     * screen until the tester tool resets its prompts.
     */
    fun setLastOnboardedTime(context: Context, time: Long) = Persistence.setOnboarded(prefs(context), time)

    private fun prefs(context: Context) = AppStateManager.getSharedPreferences(context)
}
