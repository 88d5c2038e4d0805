package com.obdaro.android.ui.components.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import com.wsi.mapsdk.R

class RadioPreference
/**
 * Constructor for inflating from xml.
 *
 * @param context  The [Context] this view is associated with.
 * @param attrs    The attributes of the XML tag being created.
 * @param defStyle
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.preferenceStyle,
) : CheckBoxPreference(context, attrs, defStyle) {

    private val config: PreferenceConfig

    init {
        // Swaps the checkbox widget for a radio layout while keeping the checked-state behaviour.
        widgetLayoutResource = com.newssynergy.farm.R.layout.preference_widget_radio
        config = PreferenceConfig.from(context, attrs)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Applies XML-derived settings after the base binding so they override the defaults.
        config.configHolder(holder)
        (holder.findViewById(android.R.id.title) as? TextView)?.apply {
            isSingleLine = false
            maxLines = 3
        }
    }
}
