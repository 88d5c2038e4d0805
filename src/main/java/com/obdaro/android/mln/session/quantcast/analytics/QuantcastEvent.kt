package com.obdaro.android.mln.session.quantcast.analytics

/**
 * An event that names the screen the user navigated to, as Quantcast reports it.
 */
interface QuantcastEvent {
    fun getNavigationContextString(): String
}
