package com.obdaro.ads.config.constants

/**
 * The screen context an ad is requested for; the configuration keys its placements by these.
 */
enum class ContextId {
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA;

    companion object {

        /** Parses the context id from its configuration key (case sensitive). */
        @JvmStatic
        fun parse(name: String?): ContextId? =
            when (name) {
                "appOpen" -> APP_OPEN
                "frontPage" -> FRONT_PAGE
                "category" -> CATEGORY
                "article" -> ARTICLE
                "media" -> MEDIA
                else -> null
            }
    }
}
