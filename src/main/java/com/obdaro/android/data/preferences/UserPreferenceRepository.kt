/*
 * Contract for storing user settings through a Context: display appearance and video autoplay as
 * enum types, plus app id and device UUID strings. updateAppId tells callers whether the stored id
 * changed, and getDeviceUUID returns null when none was saved.
 */
package com.obdaro.android.data.preferences

import android.content.Context
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType

interface UserPreferenceRepository {
    fun saveDisplayAppearance(context: Context, displayAppearanceType: DisplayAppearanceType)

    fun loadDisplayAppearance(context: Context): DisplayAppearanceType

    fun saveAutoPlaySetting(context: Context, videoAutoPlayType: VideoAutoPlayType)

    fun loadAutoPlaySetting(context: Context): VideoAutoPlayType

    fun updateAppId(context: Context, appId: String): Boolean

    fun saveDeviceUUID(context: Context, uuid: String)

    fun getDeviceUUID(context: Context): String?

}
