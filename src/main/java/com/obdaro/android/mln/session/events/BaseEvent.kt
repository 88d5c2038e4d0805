/*
 * Gives every event its timestamp, and logs it by class name and time.
 */
package com.obdaro.android.mln.session.events

import org.threeten.bp.Instant

abstract class BaseEvent(override val timestamp: Instant) : Event {

    override fun toString(): String = "${javaClass.simpleName}@$timestamp"
}
