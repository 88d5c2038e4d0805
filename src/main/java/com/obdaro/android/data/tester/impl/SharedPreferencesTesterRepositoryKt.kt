/*
 * Preference keys for the debug overrides that SharedPreferencesTesterRepository clears. Each key
 * is Persistence.TAG followed by a fixed suffix, and internal visibility limits them to this
 * module.
 */
@file:JvmName("SharedPreferencesTesterRepositoryKt")

package com.obdaro.android.data.tester.impl

import com.obdaro.android.mln.application.Persistence

internal val kDebugColorOverride = Persistence.TAG + "DEBUG_COLOR_OVERRIDE"

internal val kDebugTintOverride = Persistence.TAG + "DEBUG_TINT_OVERRIDE"

internal val kDebugHiddenContentOverride = Persistence.TAG + "DEBUG_HIDDEN_CONTENT_OVERRIDE"

internal val kDebugWeatherBannerOverride = Persistence.TAG + "DEBUG_WEATHER_BANNER_OVERRIDE"
