package com.obdaro.android.mln.session.events.generic

import com.obdaro.android.mln.session.events.BaseEvent
import org.threeten.bp.Instant

/**
 * An action event described by a category, an action and a label, e.g. "Application", "Push
 * Subscription", "sports : true".
 */
open class GenericRecordableEvent(timestamp: Instant,
                                  val category: String,
                                  val action: String,
                                  val label: String) : BaseEvent(timestamp) {

    override fun toString(): String = "${super.toString()}[$category, $action, $label]"

    companion object {
        /**
         * For values that may be missing, such as the fields of a web page's app event signal; a
         * missing value is recorded as an empty string.
         */
        @JvmStatic
        fun create(timestamp: Instant, category: String?, action: String?, label: String?) =
            GenericRecordableEvent(timestamp, category ?: "", action ?: "", label ?: "")
    }
}
