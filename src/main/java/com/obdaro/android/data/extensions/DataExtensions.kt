/*
 * Small helpers shared by data code: Gson JSON parsing that defaults to OkUtil.gson(), nullable
 * reads from SettingRetriever, string-to-enum lookups that return null when nothing matches, and
 * Guava immutable copies of lists and maps.
 */
package com.obdaro.android.data.extensions

import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.AppSettings
import com.obdaro.mlndata.network.util.OkUtil
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.gson.Gson
import java.util.Locale

inline fun <reified R> String.parseJson(gson: Gson = OkUtil.gson()): R {
    return gson.fromJson(this, R::class.java)
}

/**
 * Any Throwable thrown while parsing, such as one from malformed JSON, yields null instead of
 * propagating.
 */
inline fun <reified R> String.tryParseJson(gson: Gson = OkUtil.gson()): R? {
    return try {
        gson.fromJson(this, R::class.java)
    } catch (e: Throwable) {
        null
    }
}

fun SettingRetriever.getSetting(@AppSettings.Key key: String): String? = getSettingForKey(key).orNull()

fun <R> SettingRetriever.getSetting(@AppSettings.Key key: String, mapper: (String) -> R): R? {
    return getSetting(key)?.let(mapper)
}

inline fun <reified E : Enum<E>> String.toEnumValue(): E? = try {
    enumValueOf<E>(this)
} catch (e: IllegalArgumentException) {
    null
}

fun <E : Any> List<E>.immutableCopy(): List<E> = ImmutableList.copyOf(this)

fun <K : Any, V : Any> Map<K, V>.immutableCopy(): Map<K, V> = ImmutableMap.copyOf(this)

/**
 * Uppercasing with Locale.US keeps the lookup independent of the device locale, but it matches
 * only constants with upper-case names; a null name returns null.
 */
inline fun <reified E : Enum<E>> enumParse(name: String?) : E? {
    return try {
        name?.uppercase(Locale.US)?.toEnumValue<E>()
    }catch (ex: IllegalArgumentException) {
        null
    }
}
