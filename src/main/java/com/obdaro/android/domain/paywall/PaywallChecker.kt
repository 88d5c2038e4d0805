/*
 * Contract that gives a nullable paywall check result for a string id.
 */
package com.obdaro.android.domain.paywall

interface PaywallChecker {
    fun checkPaywall(id: String): Boolean?
}
