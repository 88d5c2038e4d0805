/*
 * Supplies the preferences file name and the stored app id key.
 */
package com.obdaro.android.data.preferences

// Shared preferences key consts
object PreferencesConstants {
    const val SHARED_PREFS_NAME_KEY = "MobileLocalNews.shared-preferences"
    const val APP_ID_KEY = "MobileLocalNews.SAVED_APP_ID"
}
