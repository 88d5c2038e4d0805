/*
 * Marks a Comscore video stop event, and Impl carries only its timestamp.
 */
package com.obdaro.android.mln.session.comscore

import com.obdaro.android.mln.session.events.BaseEvent
import org.threeten.bp.Instant

interface ComscoreVideoStopEvent {

    class Impl(timestamp: Instant) : BaseEvent(timestamp), ComscoreVideoStopEvent
}
