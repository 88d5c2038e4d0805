/*
 * Turns a Recurly login result into a RecurlyUser stamped with the clock's current millis. It also
 * builds three PaywallAuthorization outcomes through PaywallAuthData's builder: authorized with
 * that user, unauthorized, and login error. The last two carry an absent user. Each outcome pairs
 * its status with one of the message constants.
 */
package com.obdaro.paywall.support.recurly.utils

import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.internal.PaywallAuthData
import com.obdaro.paywall.support.recurly.model.RecurlyAuthResult
import com.google.common.base.Optional
import org.threeten.bp.Clock

object RecurlyMapper {

    const val kHasAccessMessage = "OK"
    const val kInvalidCredentialsMessage = "AUTHENTICATION FAILED"
    const val kDontHasAccessMessage = "NO ACCESS"

    /**
     * Only the token and the current time are kept; has_access is not read here.
     */
    fun mapRecurlyResultToUser(result: RecurlyAuthResult, clock: Clock): RecurlyUser {
        return RecurlyUser(result.token, clock.millis())
    }

    fun getPaywallAuthorizedStatus(user: RecurlyUser): PaywallAuthorization {
        return PaywallAuthData.newBuilder().message(kHasAccessMessage).userOptional(Optional.of(user))
            .status(PaywallAuthorization.Status.AUTHORIZED).build()
    }

    fun getPaywallUnauthorizedStatus(): PaywallAuthorization {
        return PaywallAuthData.newBuilder().message(kDontHasAccessMessage).userOptional(Optional.absent<RecurlyUser>())
            .status(PaywallAuthorization.Status.UNAUTHORIZED).build()
    }

    fun getPaywallLoginErrorStatus(): PaywallAuthorization {
        return PaywallAuthData.newBuilder().message(kInvalidCredentialsMessage).userOptional(Optional.absent<RecurlyUser>())
            .status(PaywallAuthorization.Status.ERROR).build()
    }
}
