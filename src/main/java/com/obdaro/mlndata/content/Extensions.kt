package com.obdaro.mlndata.content

import java.util.Locale

/**
 * Parse an Enum from a String, ignoring case
 */
inline fun <reified E : Enum<E>> parseEnum(name: String?) =
    try {
        // Matching is by upper-cased name; an unknown or null name yields null.
        name?.uppercase(Locale.ROOT)?.run { enumValueOf<E>(this) }
    } catch (e: IllegalArgumentException) {
        null
    }
