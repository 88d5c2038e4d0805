/*
 * Lists the ad placement slots and maps camel-case config names onto them.
 */
package com.obdaro.ads.config.constants

enum class PlacementId {
    APP_OPEN,
    IN_STREAM,
    BANNER,
    FOLD,
    FOOTER,
    BOTTOM,
    RELATED,
    VIDEO;

    companion object {

        /**
         * Matching is exact and case-sensitive, so null or any unlisted name gives null, and VIDEO
         * is reached through "videoPlay" rather than its own name.
         */
        @JvmStatic
        fun parse(name: String?): PlacementId? =
            when (name) {
                "banner" -> BANNER
                "bottom" -> BOTTOM
                "footer" -> FOOTER
                "appOpen" -> APP_OPEN
                "inStream" -> IN_STREAM
                "fold" -> FOLD
                "related" -> RELATED
                "videoPlay" -> VIDEO
                else -> null
            }
    }

}
