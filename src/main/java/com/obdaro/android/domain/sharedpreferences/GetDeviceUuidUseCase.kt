/*
 * Returns the device UUID stored in user preferences, creating and saving a random one when none
 * is stored yet.
 */
package com.obdaro.android.domain.sharedpreferences

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import java.util.UUID
import javax.inject.Inject
import timber.log.Timber

class GetDeviceUuidUseCase @Inject constructor(
    private val sharedPreferencesRepository: UserPreferenceRepository
){
    operator fun invoke(context: Context): String {
        var uuid = sharedPreferencesRepository.getDeviceUUID(context)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            Timber.i("Creating new UUID:%s", uuid)
            // It is saved before returning, so later calls read this value instead of generating
            // another.
            sharedPreferencesRepository.saveDeviceUUID(context, uuid)
        }
        return uuid
    }
}
