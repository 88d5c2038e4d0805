/*
 * Maps an ad-load error code to an exception with a readable message, or to no exception at all.
 */
package com.obdaro.android.data.ads.networks.gam

class GamAdRequestException(message: String) : Throwable(message) {

    companion object {
        /**
         * Unlisted codes, such as 7, give "Unknown error errorCode 7"; only code 3 returns null.
         */
        fun fromCode(errorCode: Int): GamAdRequestException? {
            return when (errorCode) {
                0 -> "Internal Error"
                1 -> "Invalid Request"
                2 -> "Network Error"
                3 -> null // no exception: the request just completes
                else -> "Unknown error errorCode $errorCode"
            }?.let { GamAdRequestException(it) }
        }
    }
}
