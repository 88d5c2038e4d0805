/*
 * Persists one value of T as a Gson JSON string under valueKey in a private preferences file. The
 * context is held only weakly, and the preferences are reopened on every access.
 */
package com.obdaro.android.data.push

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.google.gson.Gson
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.lang.reflect.Type

class SharedPrefJsonRepo<T>(
    private val gson: Gson,
    private val type: Type,
    context: Context,
    private val prefName: String,
    private val valueKey: String
) : JsonRepo<T> {
    private val context by WeakRef(context.applicationContext)

    /**
     * Throws IllegalStateException once the weakly held context has been collected.
     */
    private val prefs: SharedPreferences
        get() = context?.let {
            it.getSharedPreferences(prefName, Context.MODE_PRIVATE) ?: null
        } ?: let { // when context or preferences are null
            // this isn't really recoverable
            throw IllegalStateException("Unable to open shared preferences, application context gone")
        }

    private var storage: String?
        get() = prefs.getString(valueKey, null)
        set(value) = prefs.edit { putString(valueKey, value) }

    override fun put(item: T) {
        storage = gson.toJson(item)
    }

    override fun get(): T {
        // Gson returns null for a null string, so with nothing stored this returns null; the
        // overload below substitutes defaultItem.
        return gson.fromJson(storage, type)
    }

    override fun get(defaultItem: T): T {
        return gson.fromJson(storage, type) ?: defaultItem
    }
}
