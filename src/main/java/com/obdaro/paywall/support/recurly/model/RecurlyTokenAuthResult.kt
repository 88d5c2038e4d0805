/*
 * Holds whether a token check granted permission.
 */
package com.obdaro.paywall.support.recurly.model

data class RecurlyTokenAuthResult(val has_permission: Boolean)
