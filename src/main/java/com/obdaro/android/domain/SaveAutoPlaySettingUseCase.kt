/*
 * Stores the chosen video auto-play type by forwarding it, with the caller's Context, to the
 * injected user preference repository. Whatever that call returns is returned.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.VideoAutoPlayType

import javax.inject.Inject

class SaveAutoPlaySettingUseCase @Inject constructor(
    private val userPreferenceRepository: UserPreferenceRepository
) {

    operator fun invoke(context: Context, videoAutoPlayType: VideoAutoPlayType) =
        userPreferenceRepository.saveAutoPlaySetting(context, videoAutoPlayType)
}
