/*
 * Measures how far a RecyclerView stream was scrolled: while registered, it widens a min/max range
 * of adapter positions as child views attach, and any scroll state change marks the stream as
 * scrolled. sendMetric reports the range to the MLN session and to analytics, then resets; clear
 * sends one last report and then removes both listeners, after which no positions are collected.
 */
package com.obdaro.android.domain.analytics.model

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Subcategory

class ScrollMetric(
    val subcategory: Subcategory,
    val recyclerView: RecyclerView
) : RecyclerView.OnScrollListener(),
        RecyclerView.OnChildAttachStateChangeListener {
    private var scrolled: Boolean = false
    private var minPosition = Integer.MAX_VALUE
    private var maxPosition = Integer.MIN_VALUE

    /**
     * Registering in the constructor means collection starts as soon as the object exists.
     */
    init {
        recyclerView.addOnScrollListener(this)
        recyclerView.addOnChildAttachStateChangeListener(this)
    }

    // Reports only if the user actually scrolled since the last report
    fun sendMetric() {
        if (scrolled) {
            // Example: children at positions 0 to 6 are attached, scrolling then attaches 7 to 12,
            // so the reported range is 12 - 0 = 12.
            if (minPosition != Integer.MAX_VALUE && maxPosition != Integer.MIN_VALUE) {
                val range = maxPosition - minPosition
                val session = MLNSession.getExistingInstance(recyclerView.context)
                session.recordEvent(
                    session.eventFactory.createStreamScrollEvent(
                        subcategory,
                        range
                    )
                )
                TrackEventUseCase().invoke(CustomEventDataMapper.mapStreamScrollEvent(subcategory.name,subcategory.subcategoryType,range))
            }
        }
        // The bounds reset even when nothing was sent, so views attached without any scroll do not
        // carry over into the next report.
        minPosition = Integer.MAX_VALUE
        maxPosition = Integer.MIN_VALUE
        scrolled = false
    }

    fun clear() {
        sendMetric()
        recyclerView.removeOnScrollListener(this)
        recyclerView.removeOnChildAttachStateChangeListener(this)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        scrolled = true
    }

    override fun onChildViewAttachedToWindow(view: View) {
        val position = recyclerView.getChildAdapterPosition(view)
        // NO_POSITION is skipped so that it cannot pull the minimum below the real positions.
        if (position != RecyclerView.NO_POSITION) {
            minPosition = Math.min(position, minPosition)
            maxPosition = Math.max(position, maxPosition)
        }
    }

    /**
     * Detaching changes nothing, since the range only widens until the next reset.
     */
    override fun onChildViewDetachedFromWindow(view: View) {}
}
