/*
 * Draws a vertical gradient band directly below the active page of a PagingLayoutManager, fading
 * from a fully transparent copy of endColor down to endColor. The band's depth comes from the peek
 * height of the following page, so nothing is drawn unless both the active page and the next one
 * are laid out.
 */
package com.obdaro.android.ui.components.views

import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

/**
 * Renders a background below the currently active view in the [PagingLayoutManager]. This is
 * accomplished by interpolating between a transparent version of the given [endColor] and [endColor].
 */
class GradientBackgroundDecoration(
        @ColorInt private val endColor: Int
) : RecyclerView.ItemDecoration() {

    private val gradient = GradientDrawable().apply {
        // The first color is endColor with alpha 0, so the band fades in from clear at its top
        // edge.
        colors = intArrayOf(ColorUtils.setAlphaComponent(endColor, 0), endColor)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager
                as? PagingLayoutManager
                ?: throw IllegalStateException("GradientBackgroundDecoration can only be used with a PagingLayoutManager")

        val position = layoutManager.activePosition
        val backingView = layoutManager.findViewByPosition(position)
        // With no next view laid out, peekHeight stays null and the drawing is skipped.
        val peekHeight = layoutManager.findViewByPosition(position + 1)?.let {
            layoutManager.calculatePeekHeight(it)
        }

        if (backingView != null && peekHeight != null) {
            // This is the band's bottom coordinate, not its size: bottom 800, peek 120 and padding
            // 16 give a band from 800 to 936.
            val height = peekHeight + backingView.bottom + parent.paddingBottom
            gradient.setBounds(0, backingView.bottom, parent.measuredWidth, height)
            gradient.draw(c)
        }
    }
}
