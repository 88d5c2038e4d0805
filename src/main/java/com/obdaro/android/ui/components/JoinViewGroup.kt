package com.obdaro.android.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Stacks its children in a column, with the divider drawable (android:divider) between them.
 */
class JoinViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        showDividers = SHOW_DIVIDER_MIDDLE
    }
}
