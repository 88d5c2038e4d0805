/*
 * Two fixed tutorial cards as stream items, keyed by enum name, always removable.
 */
package com.obdaro.android.ui.weather.model

import com.ixrotor.android.mln.streams.adapter.StreamData

enum class TutorialStreamData : StreamData, StreamData.RouterRemovable {
    REQUEST_LOCATION,
    INFORM_ALERTS;

    override val id get() = name
    override fun isRemovable() = true
}
