/*
 * Signs a Recurly subscriber in by posting e-mail and password as JSON to the authenticate URL. A
 * user is stored in RecurlyUserStorage only from an answer that grants access, and served from
 * there with the clock and the configured day count. Construction reads the stored user and, when
 * one is present, sends a bearer-token check to the validation URL; the user is removed only when
 * that check says no. Both network calls use OkHttp's synchronous execute, so each blocks the
 * calling thread.
 */
package com.obdaro.paywall.support.recurly

import com.obdaro.paywall.AuthenticationService
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.PaywallUser
import com.obdaro.paywall.auth.BasicAuthenticationService
import com.obdaro.paywall.internal.Utils
import com.obdaro.paywall.support.recurly.model.RecurlyAuthResult
import com.obdaro.paywall.support.recurly.model.RecurlyTokenAuthResult
import com.obdaro.paywall.support.recurly.utils.RecurlyMapper
import com.obdaro.paywall.support.recurly.utils.RecurlyUserStorage
import com.google.common.base.Optional
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.threeten.bp.Clock
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * Signs subscribers in with e-mail and password against the Recurly backend. The answer says
 * whether the account has access; a stored login whose token has lost its permission is logged
 * out when the service is made (which needs the network, so off the main thread).
 */
class RecurlyService(
    val configData: RecurlyConfigData,
    storage: File,
    private val clock: Clock,
    private val network: OkHttpClient
) : BasicAuthenticationService {

    /**
     * Kotlin runs initialisers and init blocks in declaration order, so this store must be
     * declared above the init block, which reads it through getAuthorizedUser.
     */
    private val userStore = RecurlyUserStorage(storage)

    init {
        val user = getAuthorizedUser()
        // With no stored user, no request is sent.
        if (user.isPresent && !hasPermission(user.get())) {
            logout()
        }
    }

    override fun getType(): AuthenticationService.ProcessType = AuthenticationService.ProcessType.RECURLY

    override fun authorize(userName: String, password: String): PaywallAuthorization {
        // Gson's JsonObject escapes quotes and backslashes in the e-mail or password when it is
        // turned into a string.
        val credentials = JsonObject().apply {
            addProperty("email", userName)
            addProperty("password", password)
        }
        val request = Request.Builder()
            .url(configData.authenticateUrl)
            .post(credentials.toString().toRequestBody(JSON))
            .build()
        return try {
            // use closes the response on every path, including the early return from inside the
            // lambda.
            network.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status, such as a refused password, becomes a login error; the
                    // unauthorized status is kept for an answer that parsed but grants no access.
                    return RecurlyMapper.getPaywallLoginErrorStatus()
                }
                val result = Utils.gson().fromJson(response.body!!.charStream(), RecurlyAuthResult::class.java)
                if (result.has_access) {
                    val user = RecurlyMapper.mapRecurlyResultToUser(result, clock)
                    // Only a granted answer writes the store; the other outcomes leave any stored
                    // user as it was.
                    userStore.setActiveUser(user)
                    RecurlyMapper.getPaywallAuthorizedStatus(user)
                } else {
                    RecurlyMapper.getPaywallUnauthorizedStatus()
                }
            }
        } catch (e: IOException) {
            // Connection failures and timeouts surface as IOException and are reported the same
            // way as a non-2xx answer.
            Timber.w(e, "Recurly sign-in failed")
            RecurlyMapper.getPaywallLoginErrorStatus()
        }
    }

    /**
     * Keeps the user when the check cannot be made (offline); only an answer without permission
     * logs out.
     */
    private fun hasPermission(user: PaywallUser): Boolean {
        // The stored token is sent as a bearer token in a GET to the validation URL.
        val request = Request.Builder()
            .url(configData.tokenValidationUrl)
            .header("Authorization", "Bearer " + user.authToken)
            .get()
            .build()
        return try {
            network.newCall(request).execute().use { response ->
                when {
                    // A 2xx answer decides by its has_permission flag, 401 or 403 counts as
                    // refusal, and any other status, such as 500, keeps the user just as a failed
                    // connection does.
                    response.isSuccessful ->
                        Utils.gson().fromJson(response.body!!.charStream(), RecurlyTokenAuthResult::class.java).has_permission
                    response.code == 401 || response.code == 403 -> false
                    else -> true
                }
            }
        } catch (e: IOException) {
            Timber.w(e, "Unable to check Recurly token")
            true
        }
    }

    /**
     * How long a login stays valid is left to the store, which gets the clock and the day count.
     */
    override fun getAuthorizedUser(): Optional<PaywallUser> =
        userStore.getActiveUser(clock, configData.loginValidDurationDays)

    override fun logout() {
        userStore.removeUser()
    }

    private companion object {
        /**
         * The media type is built once in the companion and shared by every instance.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
