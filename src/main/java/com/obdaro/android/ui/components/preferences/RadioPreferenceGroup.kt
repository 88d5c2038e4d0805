/*
 * Turns a map of titles to values into a set of radio preferences that are not persisted and act
 * as one choice. Each preference reports changes to the group, which records the chosen value,
 * checks only the matching preference and calls onChange when the value actually changed.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import androidx.preference.Preference

class RadioPreferenceGroup<T>(context: Context, val options: Map<String, T>) : Preference.OnPreferenceChangeListener {
    val preferences: List<RadioPreference>
    var selectedValue: T? = null
        private set

    var onChange: ((T) -> Unit)? = null

    init {
        preferences = options.entries.map { (title, value) ->
            RadioPreference(context).also { pref ->
                pref.title = title
                pref.key = title
                pref.isPersistent = false
                pref.onPreferenceChangeListener = this
            }
        }
    }

    fun setValue(value: T) {
        if (selectedValue == value) {
            return
        }

        // Throws when no option or more than one option holds this value, since exactly one
        // preference must end up checked.
        val selectedKey =
            options.filter { it.value == value }.map { it.key }.singleOrNull()
                ?: throw IllegalStateException("Unable to find key for value $value : ${options.keys}")

        preferences.forEach {
            it.isChecked = it.key == selectedKey
        }

        selectedValue = value
    }

    fun config(config: RadioPreference.() -> Unit) {
        preferences.forEach(config)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val previous = selectedValue
        val newValue = options.getValue(preference.key)
        setValue(newValue)
        if (previous != newValue) {
            onChange?.invoke(newValue)
        }

        // Returning false keeps the framework from applying the change itself; setValue has
        // already set every checked state.
        return false
    }
}
