package com.obdaro.android.data.analytics.model.impl

/**
 * Custom event for related article click
 */
data class RelatedArticleClickEventData(
    val itemId: String,
    val itemName: String
) : SelectContentEventData(
    contentId = itemId,
    contentName = itemName,
    contentType = Type.RELATED_ARTICLE
)
