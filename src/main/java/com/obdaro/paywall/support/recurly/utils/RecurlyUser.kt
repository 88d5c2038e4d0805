/*
 * PaywallUser holding a token and the millis it was created at, which also seed its AuthData; name
 * and id are always empty strings.
 */
package com.obdaro.paywall.support.recurly.utils

import com.obdaro.paywall.AuthData
import com.obdaro.paywall.PaywallUser

class RecurlyUser(val token: String, val clock: Long) : PaywallUser {
    private var authData: AuthData = AuthData.createAuthAt(clock)

    override fun getName(): String? = ""

    override fun getId(): String? = ""

    override fun getAuthToken(): String? = token

    override fun getAuthData(): AuthData = authData
}
