/*
 * Default autoplay setting, used when no value is stored yet.
 */
package com.obdaro.android.data.preferences.impl

import com.obdaro.android.data.settings.model.VideoAutoPlayType

internal val kVideoAutoPlayTypeDefaultValue = VideoAutoPlayType.ENABLED
