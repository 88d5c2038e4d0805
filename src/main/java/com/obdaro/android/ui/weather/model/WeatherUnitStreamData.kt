/*
 * Data-free weather unit stream item whose id is its hash code.
 */
package com.obdaro.android.ui.weather.model

import com.ixrotor.android.mln.streams.adapter.StreamData

class WeatherUnitStreamData : StreamData {

    override val id get() = this.hashCode().toString()

}
