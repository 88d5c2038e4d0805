/*
 * Holds the ampersand used to join URL query parameters.
 */
package com.obdaro.android.ui.utils

object KotlinConstants {
    const val kURLParamConcat = "&"
}
