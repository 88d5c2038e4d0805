package com.obdaro.android.data.analytics.model.impl

/**
 * Custom event for scrolling through articles in common stream or in one article
 */
data class ScrollContentEventData(
    val contentId: String,
    val contentType: Type,
    val distance: Long
) : CustomEventData() {
    /**
     * Lowercased names, "stream" or "article", are sent as the content type.
     */
    enum class Type {
        STREAM,
        ARTICLE,
    }
}
