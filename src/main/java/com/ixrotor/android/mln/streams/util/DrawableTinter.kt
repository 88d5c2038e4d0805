/*
 * Recolors drawables with one color: getDrawable loads a resource through findDrawable and hands
 * it to colorizeDrawable. That method first calls mutate, so the change does not reach other
 * drawables that share the same resource state. It then sets the ripple color on a RippleDrawable
 * and applies the filter from tintFilter to any other drawable.
 */
package com.ixrotor.android.mln.streams.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import com.ixrotor.android.mln.kotlin.extensions.findDrawable

object DrawableTinter {
    @JvmStatic
    fun getDrawable(context: Context, id: Int, color: Int): Drawable = colorizeDrawable(context.findDrawable(id), color)

    @JvmStatic
    fun colorizeDrawable(drawable: Drawable, color: Int): Drawable = drawable.mutate().apply {
        when (this) {
            is RippleDrawable -> setColor(ColorStateList.valueOf(color))
            else -> colorFilter = tintFilter(color)
        }
    }

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces every visible pixel with the color.
     */
    fun tintFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
