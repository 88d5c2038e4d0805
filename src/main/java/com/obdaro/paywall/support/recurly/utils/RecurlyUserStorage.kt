/*
 * UserStore that persists users as JSON through the shared Gson, both writing and reading them as
 * RecurlyUser whatever PaywallUser is passed in.
 */
package com.obdaro.paywall.support.recurly.utils

import com.obdaro.paywall.PaywallUser
import com.obdaro.paywall.internal.UserStore
import com.obdaro.paywall.internal.Utils
import java.io.File

class RecurlyUserStorage(storage: File) : UserStore(storage) {

    override fun converUserToJson(user: PaywallUser): String = Utils.gson().toJson(user, RecurlyUser::class.java)

    override fun converUserFromJson(user: String?): PaywallUser = Utils.gson().fromJson(user, RecurlyUser::class.java)
}
