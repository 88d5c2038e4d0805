/*
 * Holds view styling for one preference, parsed from XML attributes, and applies it to a bound
 * holder. from reads a title dimension from TextPreference and a flags Int from BorderPreference.
 * configHolder then sets the title size and the divider permissions.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.PreferenceViewHolder

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes

import kotlin.jvm.JvmStatic

class PreferenceConfig(
    var titleSize: Float = -1f,
    var borderTop: Boolean = false,
    var borderBottom: Boolean = false
) {
    fun configHolder(holder: PreferenceViewHolder) {
        // The -1 default means no size attribute was given, so the theme's size is kept.
        if (titleSize > 0) {
            (holder.findViewById(android.R.id.title) as? TextView)?.setTextSize(0, titleSize)
        }
        holder.isDividerAllowedAbove = borderTop
        holder.isDividerAllowedBelow = borderBottom
    }

    companion object {
        private const val BORDER_TOP_FLAG = 1
        private const val BORDER_BOTTOM_FLAG = 2

        @JvmStatic
        fun from(context: Context, attrs: AttributeSet?): PreferenceConfig {
            val titleSize =
                attrs.styledAttributes(context, R.styleable.TextPreference) { getDimension(0, -1f) }
            val flags = attrs.styledAttributes(context, R.styleable.BorderPreference) { getInt(0, 0) }
            // Bit 1 allows the top divider and bit 2 the bottom one, so flags 3 allows both and 0
            // allows neither.
            return PreferenceConfig(titleSize, (flags and BORDER_TOP_FLAG) != 0, (flags and BORDER_BOTTOM_FLAG) != 0)
        }
    }

}
