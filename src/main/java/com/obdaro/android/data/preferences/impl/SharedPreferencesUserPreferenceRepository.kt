/*
 * Stores user settings as strings in shared preferences and maps them back to enum types on load.
 * Appearance and autoplay go through AppStateManager.getSharedPreferences, while the app id and
 * device UUID open the named preferences file directly. Every write uses apply, so it is queued
 * asynchronously rather than committed before the call returns. Each load falls back to a default
 * when nothing is stored yet.
 */
package com.obdaro.android.data.preferences.impl

import android.content.Context
import com.obdaro.android.data.preferences.PreferencesConstants
import com.obdaro.android.data.preferences.UserPreferenceConstants
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.ui.application.AppStateManager
import javax.inject.Inject

class SharedPreferencesUserPreferenceRepository @Inject constructor() : UserPreferenceRepository {
    override fun saveDisplayAppearance(context: Context, displayAppearanceType: DisplayAppearanceType) {
        val sharedPreferences = AppStateManager.getSharedPreferences(context)
        // The when is an expression with no else, so adding a DisplayAppearanceType constant fails
        // to compile until it gets a string here.
        val appearanceSettingString = when (displayAppearanceType) {
            DisplayAppearanceType.LIGHT -> UserPreferenceConstants.kDisplayAppearanceLightValue
            DisplayAppearanceType.DARK -> UserPreferenceConstants.kDisplayAppearanceDarkValue
            DisplayAppearanceType.SYSTEM -> UserPreferenceConstants.kDisplayAppearanceSystemValue
        }
        sharedPreferences.edit().putString(
            UserPreferenceConstants.kDisplayAppearance,
            appearanceSettingString
        ).apply()
    }

    override fun loadDisplayAppearance(context: Context): DisplayAppearanceType {
        val sharedPreferences = AppStateManager.getSharedPreferences(context)
        // A missing key (null) or any unrecognised string falls to SYSTEM, so SYSTEM is both the
        // stored choice and the default.
        return when (sharedPreferences.getString(UserPreferenceConstants.kDisplayAppearance, null)) {
            UserPreferenceConstants.kDisplayAppearanceLightValue -> DisplayAppearanceType.LIGHT
            UserPreferenceConstants.kDisplayAppearanceDarkValue -> DisplayAppearanceType.DARK
            else -> DisplayAppearanceType.SYSTEM
        }
    }

    override fun saveAutoPlaySetting(context: Context, videoAutoPlayType: VideoAutoPlayType) {
        val sharedPrefs = AppStateManager.getSharedPreferences(context)
        // loadAutoPlaySetting parses this string back with valueOf, so toString must yield the
        // constant's name for the round trip to work.
        sharedPrefs.edit().putString(UserPreferenceConstants.kVideoAutoPlayKey, videoAutoPlayType.toString()).apply()
    }

    override fun loadAutoPlaySetting(context: Context): VideoAutoPlayType {
        val sharedPrefs = AppStateManager.getSharedPreferences(context)
        // With no stored key, the default's string is returned, so a fresh install loads ENABLED;
        // a stored string that names no constant makes valueOf throw IllegalArgumentException.
        val autoPlayTypeString = sharedPrefs
            .getString(UserPreferenceConstants.kVideoAutoPlayKey, kVideoAutoPlayTypeDefaultValue.toString())!!
        return VideoAutoPlayType.valueOf(autoPlayTypeString)
    }

    override fun updateAppId(context: Context, appId: String): Boolean {
        val sharedPrefs = context
            .getSharedPreferences(PreferencesConstants.SHARED_PREFS_NAME_KEY, Context.MODE_PRIVATE)
        // A missing id reads as null, so the first call always writes and returns true; with "a"
        // stored, "a" returns false and "b" writes and returns true.
        if (sharedPrefs.getString(PreferencesConstants.APP_ID_KEY, null) != appId) {
            sharedPrefs.edit().putString(PreferencesConstants.APP_ID_KEY, appId).apply()
            return true
        }
        return false
    }

    override fun saveDeviceUUID(context: Context, uuid: String) {
        context.getSharedPreferences(
            PreferencesConstants.SHARED_PREFS_NAME_KEY,
            Context.MODE_PRIVATE
        ).edit().putString("IXROTOR_UUID_KEY", uuid).apply()
    }

    override fun getDeviceUUID(context: Context): String? {
        // Returns null until saveDeviceUUID has stored a value.
        return context.getSharedPreferences(
            PreferencesConstants.SHARED_PREFS_NAME_KEY,
            Context.MODE_PRIVATE
        ).getString("IXROTOR_UUID_KEY", null)
    }
}
