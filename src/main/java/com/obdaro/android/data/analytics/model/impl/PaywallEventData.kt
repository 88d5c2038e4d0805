/*
 * Holds the paywall status, sent under the "paywall_status" key.
 */
package com.obdaro.android.data.analytics.model.impl

data class PaywallEventData(
    val paywallStatus: String
) : CustomEventData()
