/*
 * Query key for a flag appended to every VAST tag URL, carrying the npa value.
 */
package com.obdaro.android.data.ads.mediation.vast

const val kVastIsLatParamKey = "is_lat"
