package com.obdaro.android.data.ads.mediation

import android.location.Location
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.tools.data.LocationUtils
import com.obdaro.mlndata.content.Subcategory
import com.google.common.base.CharMatcher

/**
 * A cross-mediator representation of the attributes used to fetch and serve ads
 */
data class AdTargeting(
    val categoryId: String,
    val categoryName: String,
    val subcategoryId: String,
    val subcategoryName: String,
    val location: Location? = null,
    val size: Size? = null,
    val contentUrl: String? = null,
    val contentId: String? = null,
    val advice: Map<String, String> = emptyMap(),
    val enableAds: Boolean = true
) {

    /**
     * Extend this targeting object with advice from the given placement.
     *
     * This function will *override* any existing entries in `advice`, so users should be careful
     * not to override any of the custom entries for adomik or other library integrations.
     *
     * @return Returns a copy of this adTargeting with the placement targeting, context and
     *     type added to its advice
     */
    fun withAdvice(
        contextId: ContextId,
        placementId: PlacementId,
        placementTargeting: Map<String, String>
    ) = copy(advice = with(HashMap(advice)) {
        // Placement entries go in first so the context and type written next always win over a
        // same-named key from the placement map.
        putAll(placementTargeting)
        put(AD_CONTEXT, contextId.name)
        put(AD_TYPE, placementId.name)
        return@with this
    })

    /**
     * Reads the context and type back from advice, so it prints "null.null" until withAdvice has
     * been applied.
     */
    fun toLoggable() = "${if (!this.enableAds) "[DISABLED]-" else ""}Targeting(${this.advice[AD_CONTEXT]}.${this.advice[AD_TYPE]} @ $categoryName/$subcategoryName/$contentUrl)"

    data class Size(
        val width: Int,
        val height: Int
    )

    companion object {

        /**
         * Shared defaults with id "0"; the factories below copy them with a rounded location
         * instead of changing them.
         */
        @JvmField
        val APP_OPEN = AdTargeting("0", "App Open", "0", "App Open", )
        @JvmField
        val FRONTPAGE = AdTargeting("0", "Front Page", "0", "Front Page", )

        @JvmStatic
        fun appOpen(location: Location) = APP_OPEN.copy(location = LocationUtils.fuzLocationToPrecision(location, 2))
        @JvmStatic
        fun frontpage(location: Location) = FRONTPAGE.copy(location = LocationUtils.fuzLocationToPrecision(location, 2))

        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?): AdTargeting {
            // Location is rounded to 2 decimal places before it reaches ad requests; a null
            // location stays null.
            val preciseLocation = location?.let { LocationUtils.fuzLocationToPrecision(it, 2) }

            // Category id and name come from the parent, while the subcategory supplies its own
            // id, name and ad-enabled flag.
            return subcategory.parent.let {
                AdTargeting(
                    it.id,
                    it.name,
                    subcategory.id,
                    subcategory.name,
                    preciseLocation ?: location,
                    enableAds = subcategory.isAdEnabled
                )
            }
        }

        /**
         * Keeps only ASCII letters, digits and whitespace, then turns each whitespace char into
         * '_'; "Local News!" becomes "Local_News".
         */
        @JvmStatic
        fun sanitize(source: String): String = CharMatcher
            .inRange('a', 'z')
            .or(CharMatcher.inRange('A', 'Z'))
            .or(CharMatcher.inRange('0', '9'))
            .or(CharMatcher.whitespace())
            .retainFrom(source)
            .let { CharMatcher.whitespace().replaceFrom(it, '_') }

        const val AD_CONTEXT = "AdContext"
        const val AD_TYPE = "AdType"
    }
}
