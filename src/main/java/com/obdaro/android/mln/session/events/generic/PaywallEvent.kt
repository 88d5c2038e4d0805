package com.obdaro.android.mln.session.events.generic

import org.threeten.bp.Instant

/**
 * A step of the paywall: the meter limit was hit, the login was prompted, or it succeeded or
 * failed. The label is what analytics receives as the paywall status.
 */
class PaywallEvent(timestamp: Instant, val status: Status) :
    GenericRecordableEvent(timestamp, "Paywall", "Paywall Status", converStatusToLabel(status)) {

    enum class Status {
        LIMIT,
        PROMPTED,
        SUCCESS,
        FAILURE,
    }

    companion object {
        @JvmStatic
        fun converStatusToLabel(status: Status): String = when (status) {
            Status.LIMIT -> "limit_reached"
            Status.PROMPTED -> "login_prompted"
            Status.SUCCESS -> "login_success"
            Status.FAILURE -> "login_failure"
        }
    }
}
