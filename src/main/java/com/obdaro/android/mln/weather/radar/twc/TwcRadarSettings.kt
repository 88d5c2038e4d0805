/*
 * Stores radar display settings, namely opacity, map type, layer and overlays, in one private
 * SharedPreferences file, and each property reads and writes through a delegate.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.content.Context
import android.content.SharedPreferences
import com.ixrotor.android.mln.kotlin.extensions.floatDelegate
import com.ixrotor.android.mln.kotlin.extensions.objDelegate
import com.ixrotor.android.mln.kotlin.extensions.setDelegate
import com.ixrotor.android.mln.kotlin.extensions.stringDelegate

class TwcRadarSettings(prefs: SharedPreferences) {

    var opacity: Float? by prefs.floatDelegate()
    /**
     * The map type is saved as its enum name and parsed back when read.
     */
    var mapType by prefs.objDelegate(decode = { type ->
        try {
            RadarMapTypes.valueOf(type)
        } catch (e: IllegalArgumentException) {
            // A stored name that matches no constant reads as null instead of throwing.
            null
        }
    }, encode = RadarMapTypes::name)
    var layer by prefs.stringDelegate();
    var overlays by prefs.setDelegate()
    companion object {
        fun from(context: Context): TwcRadarSettings{
            // Every call opens the same named file through the application context, so all
            // instances share the same values.
            return TwcRadarSettings(context.applicationContext.getSharedPreferences("TwcRadarSettingsPreferences", Context.MODE_PRIVATE))
        }
    }

}
