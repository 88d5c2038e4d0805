/*
 * PreferenceCategory whose title size and divider settings are read once from its XML attributes
 * at construction. They are reapplied after the superclass binds the holder, so they override the
 * base styling.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class CategoryPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : PreferenceCategory(context, attrs) {
    val config = PreferenceConfig.from(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        config.configHolder(holder)
    }
}
