/*
 * Open base for content-selection events; the chosen Type is sent as its lowercased name in the
 * content type parameter.
 */
package com.obdaro.android.data.analytics.model.impl

open class SelectContentEventData(
    val contentId: String,
    val contentName: String,
    val contentType: Type
) : CustomEventData() {
    enum class Type {
        WEATHER,
        CATEGORY,
        SUBCATEGORY,
        RELATED_ARTICLE, // used by RelatedArticleClickEventData
    }
}
