package com.obdaro.android.di

import android.content.Context
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.onboarding.views.OnboardingIsModalData
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration

/**
 * Holds the CCPA settings as one value so modules compare by content.
 */
data class ComplianceModule(
  val ccpaConfig: CcpaConfiguration
) {
  /**
   * The warm welcome's CCPA page is due in the start's onboarding when the configuration is live
   * and asks for it, until it has been shown. [lastOnboardedTime] is not consulted: the shown
   * state is kept on its own, so the tester tool can reset it.
   */
  @Suppress("UNUSED_PARAMETER")
  fun shouldShowCcpa(context: Context, lastOnboardedTime: Long, isModalData: OnboardingIsModalData): Boolean =
    isModalData.isOnboardingModal && ccpaConfig.isLive && ccpaConfig.shouldShowWarmWelcome
        && !Persistence.hasShownCcpa(AppStateManager.getSharedPreferences(context))
}
