package com.obdaro.android.ui.onboarding.views

import android.content.Context
import android.content.Intent

/**
 * The result extra of the onboarding: the lead item it was opened with, handed back.
 */
const val EXTRA_MODAL_RETURN = "OnboardingActivity.EXTRA_MODAL_RETURN"
private const val EXTRA_IS_MODAL = "OnboardingActivity.EXTRA_IS_MODAL"

/**
 * How the onboarding was opened: as the start's modal warm welcome or not, and with a lead item
 * already chosen or not.
 */
class OnboardingIsModalData(val isOnboardingModal: Boolean, val item: String?) {
    companion object {
        fun newInstance(intent: Intent) =
            OnboardingIsModalData(intent.getBooleanExtra(EXTRA_IS_MODAL, false), intent.getStringExtra(EXTRA_MODAL_RETURN))

        /**
         * The start's warm welcome, with no lead item.
         */
        fun newIntent(context: Context): Intent =
            Intent(context, OnboardingActivity::class.java).putExtra(EXTRA_IS_MODAL, true)
    }
}
