/*
 * Stores a new app id through the preference repository and, in TEST_MODE builds, clears the
 * tester repository's debug overrides when updateAppId returns true.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.tester.TesterRepository
import com.obdaro.android.mln.BuildConfig
import javax.inject.Inject

class UpdateAppIdUseCase @Inject constructor(private val sharedPreferencesRepository: UserPreferenceRepository, private val testerRepository: TesterRepository) {
    operator fun invoke(context: Context, appId: String) {
        val appIdChanged = sharedPreferencesRepository.updateAppId(context, appId)
        // Both conditions must hold; in any other case the existing debug overrides are kept.
        if (appIdChanged && BuildConfig.TEST_MODE) {
            testerRepository.clearDebugOverrides(context)
        }
    }
}
