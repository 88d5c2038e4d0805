package com.obdaro.android.mln.session.events

import org.threeten.bp.Instant

/**
 * Something recorded on the session. Recorders pick the events they handle by type (for example
 * ChartbeatArticleEvent or ComscoreVideoStopEvent) and ignore the rest.
 */
interface Event {
    val timestamp: Instant
}
