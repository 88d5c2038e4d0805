/*
 * Links existing or newly created radio preferences so that a click on any of them checks it and
 * unchecks the one checked before, then reports the value mapped to its key. The Builder gathers
 * preferences with their values and checks those whose value equals the start value. Its build
 * method hands copies of both collections to the helper, whose constructor needs exactly one
 * checked preference.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager

class RadioPreferenceGroupHelper<VALUE>(
    prefList: List<RadioPreference>,
    val valueMap: Map<String, VALUE>,
    val listener: ((VALUE) -> Unit)?,
) : Preference.OnPreferenceClickListener {

    var selectedPreference: RadioPreference
        private set

    init {
        selectedPreference = prefList.singleOrNull { it.isChecked }
            ?: throw IllegalStateException("One and only one preference needs to be checked")

        prefList.forEach {
            it.onPreferenceClickListener = this@RadioPreferenceGroupHelper
        }
    }

    val selectedValue: VALUE
        get() = valueMap[selectedPreference.key]
            ?: throw IllegalStateException("No value was specified for selected key ${selectedPreference.key}")

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Unchecking before checking matters when the clicked preference is the one already
        // selected, because that order leaves it checked.
        selectedPreference.isChecked = false
        selectedPreference = preference as RadioPreference
        selectedPreference.isChecked = true

        listener?.invoke(selectedValue)

        return true
    }

    class Builder<VALUE>(val manager: PreferenceManager, val startValue: VALUE) {
        private val preferenceList: MutableList<RadioPreference> = ArrayList()
        private val valueMap = LinkedHashMap<String, VALUE>()
        private val context: Context by lazy { manager.context }

        fun find(@StringRes id: Int, value: VALUE): Builder<VALUE> {
            val key = context.getString(id)
            val preference = manager.findPreference<Preference>(key) as? RadioPreference
                ?: throw IllegalStateException("Unable to find preference with key $key")
            return add(preference, value)
        }

        fun create(
            screen: PreferenceGroup,
            key: String,
            value: VALUE,
            config: RadioPreference.() -> Unit,
        ): Builder<VALUE> {
            val preference = RadioPreference(context)
            // The config runs before the key is set, so any key it assigns is replaced.
            preference.apply(config).apply {
                this.key = key
            }
            screen.addPreference(preference)
            return add(preference, value)
        }

        fun add(
            preference: RadioPreference,
            value: VALUE,
        ): Builder<VALUE> {
            // Keys must be unique because the key is how a clicked preference is mapped back to
            // its value.
            if (valueMap.containsKey(preference.key)) {
                throw IllegalStateException("Unable to add a radio preference with already defined key ${preference.key}")
            }

            preferenceList.add(preference)
            valueMap[preference.key] = value

            // If no added value, or more than one, equals startValue, the helper's constructor
            // throws in build.
            preference.isChecked = value == startValue
            return this
        }

        fun build(
            listener: ((VALUE) -> Unit)? = null,
        ): RadioPreferenceGroupHelper<VALUE> {
            // Because these are copies, later add calls on this builder do not change a helper
            // that is already built.
            return RadioPreferenceGroupHelper(ArrayList(preferenceList), HashMap(valueMap), listener)
        }
    }
}
