/*
 * Reads the saved display appearance by passing the caller's Context to the injected user
 * preference repository and returning its result.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType

import javax.inject.Inject

class LoadDisplayAppearanceUseCase @Inject constructor(
    private val userPreferenceRepository: UserPreferenceRepository
) {

    operator fun invoke(context: Context): DisplayAppearanceType = userPreferenceRepository.loadDisplayAppearance(context)
}
