/*
 * Holds a group and a flag choosing between join and leave events.
 */
package com.obdaro.android.data.analytics.model.impl

data class ChangeGroupEventData(
    val group: String,
    val isJoining: Boolean
) : CustomEventData()
