/*
 * Shows a pending App Open ad over the activity's content when the activity is created. onCreate
 * asks the ad module for the ad only when the activity is neither finishing nor expiring. It skips
 * the ad when there is none or the screen is not in portrait. Otherwise it stores the ad and adds
 * an AppOpenAdFragment over android.R.id.content, and the fragment reads the ad back through
 * getAppOpenAd.
 */
package com.obdaro.android.mln.application

import android.content.res.Configuration
import android.os.Bundle
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.ui.ads.fragment.AppOpenAdFragment
import com.obdaro.android.ui.application.ModuleManager
import timber.log.Timber

/**
 * Allows activities to support the display of AppOpen slides.
 */
abstract class AppOpenEnabledActivity : AdEnabledActivity(), AppOpenAdFragment.AppOpenAdHost {

    companion object {
        /**
         * Tag for the fragment transaction, built from this class's canonical name.
         */
        private val APP_OPEN_AD_TAG = AppOpenEnabledActivity::class.java.canonicalName
    }

    /**
     * AppOpenAd that has been configured for this activity.
     */
    private var appOpenAd: AdResponse.AppOpen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An activity that is ending never asks the ad module for an App Open ad.
        val canDeploy = !isFinishing && !isExpiring
        if (canDeploy) {
            val open = ModuleManager.adModule.consumeAppOpen()
            if (open == null) {
                Timber.d("Skipping display of App Open ad that had no fill")
            } else if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                // Only show App Open in portrait
                Timber.d("Skipping display of App Open ad while not in portrait (video?)")
            } else {
                appOpenAd = open
                supportFragmentManager.beginTransaction()
                        .add(android.R.id.content, AppOpenAdFragment(), APP_OPEN_AD_TAG)
                        .commit()
            }
        } else {
            Timber.d("Ignoring app open configuration for activity that is ending")
        }
    }

    override fun getAppOpenAd(): AdResponse.AppOpen? = appOpenAd
}
