/*
 * Declares the alerts callback contract: implementers supply refreshAlerts and insertAlerts.
 */
package com.obdaro.android.ui.homescreen.views.utils.listeners

interface RefreshAlertsListener {
    fun refreshAlerts()
    fun insertAlerts()
}
