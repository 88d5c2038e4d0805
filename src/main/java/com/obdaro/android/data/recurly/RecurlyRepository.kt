/*
 * Signs a user in through a RecurlyService and reports the outcome through the callbacks carried
 * in RepositorySignInParameters rather than through a return value.
 */
package com.obdaro.android.data.recurly

import com.obdaro.android.data.recurly.model.RepositoryAuthError
import com.obdaro.android.data.recurly.model.RepositorySignInParameters
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.support.recurly.RecurlyService
import javax.inject.Inject

class RecurlyRepository @Inject constructor() {

    suspend fun signIn(
        service: RecurlyService,
        params: RepositorySignInParameters
    ) {
        val status =
            service.authorize(params.email, params.password).status
        // AUTHORIZED calls onSuccess, while UNAUTHORIZED and ERROR each call onError with a
        // different RepositoryAuthError, so callers can tell those two outcomes apart.
        when (status) {
            PaywallAuthorization.Status.AUTHORIZED -> params.onSuccess.invoke()
            PaywallAuthorization.Status.UNAUTHORIZED -> params.onError.invoke(RepositoryAuthError.INACTIVE_SUBSCRIBER_ERROR)
            PaywallAuthorization.Status.ERROR -> params.onError.invoke(RepositoryAuthError.INVALID_CREDENTIALS_ERROR)
        }
    }
}
