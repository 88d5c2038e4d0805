package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.events.BaseEvent
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent
import org.threeten.bp.Instant

/**
 * A screen was shown. Quantcast gets the screen title unless a subclass names the screen more
 * fully.
 */
open class ViewEvent(timestamp: Instant, val screenTitle: String) : BaseEvent(timestamp), QuantcastEvent {

    override fun getNavigationContextString(): String = screenTitle

    override fun toString(): String = "${super.toString()}[$screenTitle]"
}
