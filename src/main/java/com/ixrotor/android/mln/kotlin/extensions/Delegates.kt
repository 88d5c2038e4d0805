package com.ixrotor.android.mln.kotlin.extensions

import android.content.SharedPreferences
import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly, so the owner never keeps it alive; it reads null once
 * the value has been collected.
 */
class WeakRef<T>(initial: T? = null) : ReadWriteProperty<Any?, T?> {
    private var reference = WeakReference(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}

/**
 * A read-only property that holds its value weakly and fails on reading once it has been
 * collected.
 */
class CheckedWeakRef<T : Any>(value: T) : ReadOnlyProperty<Any?, T> {
    private val reference = WeakReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        reference.get() ?: throw IllegalStateException("${property.name} was already garbage collected")
}

/**
 * A property stored in these preferences under [key], or under the property's name when no key is
 * given; setting null removes the entry.
 */
fun SharedPreferences.floatDelegate(key: String? = null): ReadWriteProperty<Any, Float?> =
    prefDelegate(key, { k -> getFloat(k, 0f) }, { k, v -> putFloat(k, v) })

fun SharedPreferences.stringDelegate(key: String? = null): ReadWriteProperty<Any, String?> =
    prefDelegate(key, { k -> getString(k, null) }, { k, v -> putString(k, v) })

fun SharedPreferences.setDelegate(key: String? = null): ReadWriteProperty<Any, Set<String>?> =
    prefDelegate(key, { k -> getStringSet(k, null) }, { k, v -> putStringSet(k, v) })

/**
 * Stores the value as the string [encode] gives; a stored string [decode] cannot read gives null.
 */
fun <T : Any> SharedPreferences.objDelegate(
    key: String? = null,
    decode: (String) -> T?,
    encode: (T) -> String
): ReadWriteProperty<Any, T?> =
    prefDelegate(key, { k -> getString(k, null)?.let(decode) }, { k, v -> putString(k, encode(v)) })

private fun <T : Any> SharedPreferences.prefDelegate(
    key: String?,
    read: SharedPreferences.(String) -> T?,
    write: SharedPreferences.Editor.(String, T) -> Unit
) = object : ReadWriteProperty<Any, T?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T? {
        val k = key ?: property.name
        return if (contains(k)) read(k) else null
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        val k = key ?: property.name
        edit().apply { if (value == null) remove(k) else write(k, value) }.apply()
    }
}
