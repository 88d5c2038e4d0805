/*
 * Holds the screen name for a Firebase SCREEN_VIEW event.
 */
package com.obdaro.android.data.analytics.model.impl

data class ScreenViewEventData(
    val screenName: String
) : CustomEventData()
