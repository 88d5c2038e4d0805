package com.obdaro.android.di

import android.content.Context
import android.content.res.Resources
import com.newssynergy.farm.R

/**
 * The texts of the onboarding's header, shown over its [tint] in white.
 */
object OnboardingModule {
    @Suppress("UNUSED_PARAMETER")
    fun getOnboardingTitleText(tint: Int, context: Context): CharSequence =
        context.getString(R.string.onboarding_title, context.getString(R.string.app_name))

    @Suppress("UNUSED_PARAMETER")
    fun getOnboardingSummaryText(tint: Int, resources: Resources): CharSequence =
        resources.getString(R.string.onboarding_summary)
}
