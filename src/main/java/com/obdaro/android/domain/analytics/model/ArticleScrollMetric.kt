/*
 * Tracks the lowest and highest article positions passed to activePosition, and on sendMetric
 * reports their difference both to the MLN session and to analytics through TrackEventUseCase. The
 * two bounds start at the Int extremes, which mark that no position has been seen yet.
 */
package com.obdaro.android.domain.analytics.model

import android.content.Context

import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Subcategory

class ArticleScrollMetric(val subcategory: Subcategory, val context: Context) {
    private var minPosition = Integer.MAX_VALUE
    private var maxPosition = Integer.MIN_VALUE

    // Reports the span of positions seen since the last report, then resets the tracking
    fun sendMetric() {
        // Both sentinels must have been replaced; positions 4, 2 and 7 give range 7 - 2 = 5, and a
        // single position gives 0.
        if (minPosition != Integer.MAX_VALUE && maxPosition != Integer.MIN_VALUE) {
            val range = maxPosition - minPosition
            val session = MLNSession.getExistingInstance(context)
            session.recordEvent(session.eventFactory.createArticleScrollEvent(subcategory, range))
            TrackEventUseCase().invoke(CustomEventDataMapper.mapArticleScrollEvent(subcategory.name,subcategory.subcategoryType,range))
        }
        minPosition = Integer.MAX_VALUE
        maxPosition = Integer.MIN_VALUE
    }

    fun activePosition(position: Int) {
        if (position > maxPosition) {
            maxPosition = position
        }
        if (position < minPosition) {
            minPosition = position
        }
    }
}
