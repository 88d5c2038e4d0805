package com.obdaro.ads.config.data

import java.util.HashMap

// Drops entries whose key or value is null.
@Suppress("UNCHECKED_CAST")
fun <K, V> Sequence<Map.Entry<K?, V?>>.filterNotNullEntries(): Sequence<Map.Entry<K, V>> =
    mapNotNull { if (it.key == null || it.value == null) null else it as Map.Entry<K, V> }

/**
 * Returns a new HashMap, so insertion order is not kept; pairs with a null key or value are
 * dropped.
 */
fun <K, V> Map<K, V?>.filterNotNull(): Map<K, V> {
    val map = HashMap<K, V>()
    for ((key, value) in this) {
        if (key != null && value != null) {
            map[key] = value
        }
    }
    return map
}

// Returns null for a null or unknown name.
inline fun <reified E : Enum<E>> parseEnum(name: String?): E? =
    if (name == null) null
    else try {
        // Matching is exact and case-sensitive, so "prebid" gives null.
        java.lang.Enum.valueOf(E::class.java, name)
    } catch (ex: IllegalArgumentException) {
        null
    }
