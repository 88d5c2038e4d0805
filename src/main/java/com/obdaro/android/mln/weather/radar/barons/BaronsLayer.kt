/*
 * Models the map layers a user can show as a closed set of kinds: a fixed SDK product, a tile
 * product with its own settings, the alert polygon overlay, or nothing. Each kind adds itself to a
 * WeatherMapExt, and removes itself from it, by a different call. The companion builds these kinds
 * from BaronsProductConfig layer entries, picking the kind from the entry's code. Equality and
 * hashing use only class, label and code.
 */
package com.obdaro.android.mln.weather.radar.barons

import com.baronservices.velocityweather.Map.TileProductLayer.TileProductLayer
import com.baronservices.velocityweather.Map.WeatherMapExt
import timber.log.Timber

sealed class BaronsLayer(
    val label: String,
    val code: String
) {
    /**
     * A built-in product is always added at opacity 1f, while a TileLayer passes its own opacity,
     * timestep, animation flag and zIndex; a PolygonLayer switches on the alert polygon overlay,
     * whatever its label.
     */
    fun addLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> mapExt.addMapProduct(product, 1f)
            is TileLayer -> mapExt.addTileProduct(code, config, opacity, timestep, animated, zIndex)
            is PolygonLayer -> mapExt.setNWSAlertPolygonsEnabled(true)
            NoLayer -> Timber.d("Ignoring request to add NoLayer")
        }
    }

    /**
     * Removing a TileLayer removes every tile product layer whose productCode equals this code, so
     * adding one code twice and removing it once leaves none. A PolygonLayer switches the whole
     * alert overlay off.
     */
    fun removeLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> mapExt.removeMapProduct(product)

            is TileLayer -> mapExt.getLayersByType(TileProductLayer::class.java).map {
                it as TileProductLayer
            }.filter { it.productCode == code }
                .forEach { mapExt.removeTileProduct(it) }

            is PolygonLayer -> mapExt.setNWSAlertPolygonsEnabled(false)

            NoLayer -> Timber.d("Ignoring request to remove NoLayer")
        }
    }

    class BuiltIn(name: String, code: String, val product: WeatherMapExt.Product) :
        BaronsLayer(name, code)

    class TileLayer(
        label: String,
        code: String,
        val config: String,
        val opacity: Float,
        val timestep: Float,
        val animated: Boolean,
        val zIndex: Float,
    ) : BaronsLayer(label, code)

    class PolygonLayer(label: String) : BaronsLayer(label, CODE) {
        companion object {
            const val CODE = "alert-poly"
        }
    }

    object NoLayer : BaronsLayer("No layer visible", "No layer visible")

    /**
     * Uses the same two fields as equals, so equal layers hash equally; when label and code are
     * the same string, as in NoLayer, the xor is 0.
     */
    override fun hashCode(): Int {
        return label.hashCode() xor code.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Equality compares only class, label and code, so two layers of one class with equal
        // label and code are equal whatever their other fields hold.
        return other is BaronsLayer && other.javaClass == javaClass &&
            other.label == label && other.code == code
    }

    companion object {
        /**
         * Lets convert tell built-in codes from tile codes with one lookup by SDK product code.
         */
        private val builtinMap = WeatherMapExt.Product.values().associateBy { it.code }

        @JvmStatic
        fun tryConvert(data: BaronsProductConfig.Data.Layer): BaronsLayer? {
            return try {
                convert(data)
            } catch (t: Throwable) {
                Timber.e(t, "Failed to parse barons layer %s", data)
                null
            }
        }

        @JvmStatic
        fun convert(data: BaronsProductConfig.Data.Layer): BaronsLayer {
            return with(data) {
                val codeNotNull = code
                val labelNotNull = label
                // A null code or label fails at once. "alert-poly" gives a PolygonLayer, a code in
                // builtinMap gives a BuiltIn, and any other code gives a TileLayer, which also
                // needs config and opacity to be non-null. For example, an unknown code with a
                // null config throws. zIndex is fixed at 1f, and timestep and animate pass through
                // unchecked.
                if (codeNotNull != null && labelNotNull != null) {
                    when (codeNotNull) {
                        PolygonLayer.CODE -> PolygonLayer(labelNotNull)

                        else -> builtinMap[codeNotNull]?.let {
                            BuiltIn(labelNotNull, codeNotNull, it)
                        } ?: TileLayer(
                            label = checkNotNull(label) { "Null label in barons layer data" },
                            code = checkNotNull(code) { "Null code in barons layer data" },
                            config = checkNotNull(config) { "Null config in barons layer data" },
                            opacity = checkNotNull(opacity) { "Null opacity in barons layer data" },
                            timestep = timestep,
                            animated = animate,
                            zIndex = 1f
                        )
                    }
                } else {
                    error("Unable to create barons layer without code and label")
                }
            }
        }
    }
}
