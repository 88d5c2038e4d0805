/*
 * SwitchPreference that parses a PreferenceConfig from its XML attributes. It applies that config
 * on every bind after super, so the custom title size and divider flags win over what the base
 * class set.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference

class ConfigurableSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchPreference(context, attrs) {
    val config: PreferenceConfig = PreferenceConfig.from(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        config.configHolder(holder)
    }
}
