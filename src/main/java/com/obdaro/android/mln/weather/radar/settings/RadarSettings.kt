/*
 * Holds the radar map type, opacity, primary layer code and secondary layer codes behind one
 * interface. FakeRadar keeps them in memory, and Preferences stores them in SharedPreferences. In
 * Preferences, opacity is kept per radar provider, while map type and layers are shared by all
 * providers. Writes use apply, so reads on the same prefs see new values at once while the disk
 * write happens later.
 */
package com.obdaro.android.mln.weather.radar.settings

import android.content.Context
import android.content.SharedPreferences

import com.obdaro.android.mln.weather.radar.RadarProvider

interface RadarSettings {

    var mapType: MapType
    var opacity: Float

    var primaryLayerCode: String?
    var secondaryLayerCodes: Set<String>

    /**
     * Starts at opacity 0.13, HYBRID, no primary layer and no secondary layers; values last only
     * as long as the instance.
     */
    class FakeRadar : RadarSettings {
        // In-memory values; each property delegates to the map entry of the same name
        private val backing: MutableMap<String, Any?> = mutableMapOf(
            "opacity" to 0.13f,
            "mapType" to MapType.HYBRID,
            "primaryLayerCode" to null,
            "secondaryLayerCodes" to emptySet<String>()
        )

        // Map delegation casts the stored value to the property type when read, so each entry must
        // hold a value of that type.
        override var opacity: Float by backing
        override var mapType: MapType by backing
        override var primaryLayerCode: String? by backing
        override var secondaryLayerCodes: Set<String> by backing
    }

    class Preferences(
        val prefs: SharedPreferences,
        val provider: RadarProvider.ProviderName
    ) : RadarSettings {
        companion object {
            /**
             * Every provider uses the same private file, named by the interface's canonical class
             * name; the provider only picks the opacity key.
             */
            @JvmStatic
            fun from(context: Context, providerName: RadarProvider.ProviderName): Preferences =
                Preferences(
                    context.getSharedPreferences(RadarSettings::class.java.canonicalName, Context.MODE_PRIVATE),
                    providerName
                )
        }

        override var opacity: Float
            get() = when (provider) {
                // Both providers fall back to 0.66 when nothing is stored yet.
                RadarProvider.ProviderName.BARON -> prefs.getFloat(KEYS.BARON_OPACITY.name, 0.66f)
                RadarProvider.ProviderName.WSI -> prefs.getFloat(KEYS.WSI_OPACITY.name, 0.66f)
            }
            set(value) {
                // Picks the same per-provider key as the getter, so a value written for BARON is
                // never read for WSI.
                prefs.edit()
                    .putFloat(
                        when (provider) {
                            RadarProvider.ProviderName.BARON -> KEYS.BARON_OPACITY.name
                            RadarProvider.ProviderName.WSI -> KEYS.WSI_OPACITY.name
                        }, value
                    )
                    .apply()
            }

        /**
         * An absent value gives STANDARD, but a stored name matching no constant makes valueOf
         * throw.
         */
        override var mapType: MapType
            get() = prefs.getString(KEYS.MAP_TYPE.name, null)?.let { MapType.valueOf(it) } ?: MapType.STANDARD
            set(value) {
                prefs.edit()
                    .putString(KEYS.MAP_TYPE.name, value.name)
                    .apply()
            }
        override var primaryLayerCode: String?
            get() = prefs.getString(KEYS.PRIMARY_LAYER.name, null)
            set(value) {
                // Per SharedPreferences, putting null removes the key, so the getter then returns
                // null again.
                prefs.edit()
                    .putString(KEYS.PRIMARY_LAYER.name, value)
                    .apply()
            }
        override var secondaryLayerCodes: Set<String>
            get() = prefs.getStringSet(KEYS.SECONDARY_LAYER_LIST.name, null) ?: emptySet()
            set(value) {
                prefs.edit()
                    .putStringSet(KEYS.SECONDARY_LAYER_LIST.name, value)
                    .apply()
            }

        /**
         * The constant names are the stored keys, so renaming one leaves earlier saved values
         * unread.
         */
        private enum class KEYS {
            WSI_OPACITY, BARON_OPACITY, MAP_TYPE, PRIMARY_LAYER, SECONDARY_LAYER_LIST
        }
    }

}
