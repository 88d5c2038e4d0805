package com.obdaro.android.data.analytics.model.impl

/**
 * @property [openFromName] in case of Push opening it is "Push"
 */
data class AppOpenEventData(
    val openFromName: String,
    val openToName: String
) : CustomEventData()
