/*
 * Describes a scrolled article as a Navigation event with a numeric value.
 */
package com.obdaro.android.mln.session.events.view

import com.obdaro.mlndata.content.SubcategoryType
import com.google.common.base.Optional
import org.threeten.bp.Instant

class ArticleScrollEvent(timestamp: Instant,
                         type: SubcategoryType,
                         name: String,
                         private val scrollCount: Long) : ViewEvent(timestamp, "Scrollable Article") {

    /**
     * Built once, from the type's displayable name and the article name joined by a slash.
     */
    private val label = "${SubcategoryType.getDisplayableName(type)}/$name"

    fun getEventCategory(): String = "Navigation"

    fun getEventAction(): String = "Scrolled Article"

    fun getEventLabel(): String = label

    /**
     * The scroll count is always present here.
     */
    fun getEventValue(): Optional<Long> = Optional.of(scrollCount)
}
