/*
 * Marks an image viewer view and gives Quantcast a navigation context naming its category and
 * subcategory.
 */
package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.firebase.AnalyticsTags
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent
import org.threeten.bp.Instant

class ImageScreenEvent(timestamp: Instant,
                       private val categoryName: String,
                       private val subcategoryName: String
) : ViewEvent(timestamp, AnalyticsTags.kImageViewerScreenTitle), QuantcastEvent {

    /**
     * Rebuilt on each read, for example "News - Local - image-viewer-screen".
     */
    private val screenName : String
        get() = "$categoryName - $subcategoryName - ${AnalyticsTags.kImageViewerScreenTitle}"


    override fun getNavigationContextString(): String {
        return screenName
    }
}
