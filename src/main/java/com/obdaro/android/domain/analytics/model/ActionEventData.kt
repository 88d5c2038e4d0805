/*
 * Holds a single event type string as an immutable data value.
 */
package com.obdaro.android.domain.analytics.model

data class ActionEventData(val eventType: String) {

}
