/*
 * Stores the chosen display appearance by forwarding it, with the caller's Context, to the
 * injected user preference repository. Whatever that call returns is passed back unchanged.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType

import javax.inject.Inject

class SaveDisplayAppearanceUseCase @Inject constructor(
    private val userPreferenceRepository: UserPreferenceRepository
) {

    operator fun invoke(context: Context, displayAppearanceType: DisplayAppearanceType) =
        userPreferenceRepository.saveDisplayAppearance(context, displayAppearanceType)
}
