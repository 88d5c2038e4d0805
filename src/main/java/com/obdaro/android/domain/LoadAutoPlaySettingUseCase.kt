package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.VideoAutoPlayType

import javax.inject.Inject

class LoadAutoPlaySettingUseCase @Inject constructor(
    private val userPreferenceRepository: UserPreferenceRepository
) {

    /**
     * Reads the stored autoplay choice from the injected preference repository.
     */
    operator fun invoke(context: Context): VideoAutoPlayType = userPreferenceRepository.loadAutoPlaySetting(context)
}
