/*
 * Records a related-article click as a Navigation event, labelled with the subcategory name and
 * the given label joined by a slash, such as "Sports/story".
 */
package com.obdaro.android.mln.session.events.generic

import com.obdaro.mlndata.content.Subcategory
import org.threeten.bp.Instant

class RelatedArticleClickEvent(timestamp: Instant,
                               subcat: Subcategory,
                               label: String) :
        GenericRecordableEvent(timestamp, "Navigation", "Related Article Click", "${subcat.name}/$label")
