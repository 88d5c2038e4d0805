/*
 * A button that starts with the outline background drawable and can be recolored at runtime, so
 * its text and background share one color.
 */
package com.obdaro.android.ui.utils.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.newssynergy.farm.R

class OutlineButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  AppCompatButton(
    context, attrs
  ) {
  init {
    background = ContextCompat.getDrawable(context, R.drawable.outline_button_background)
  }

  fun setColor(color: Int) {
    setTextColor(color)

    val backgroundDrawable = background
    // For a ripple background, both the ripple color and the layer with id outline are tinted;
    // SRC_IN keeps each layer's shape but replaces its pixels with the color.
    if (backgroundDrawable is RippleDrawable) {
      backgroundDrawable.setColor(ColorStateList.valueOf(color))
      backgroundDrawable.findDrawableByLayerId(R.id.outline)
        .setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    } else {
      backgroundDrawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    }
  }
}
