package com.obdaro.android.ui.components.behavior

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import kotlin.properties.Delegates

class DodgyWebView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0)
    :WebView(context, attributeSet, defStyle) {
    private var dodge by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            // Only a real change retags the view and requests layout, so repeated overscroll
            // callbacks with the same state cause no extra layout passes.
            FloatingAdBehavior.dodgeThisView(this, new)
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Ask floating ads to get out of the way once the bottom of the content is reached
        dodge = clampedY && scrollY > 0
    }

}
