/*
 * Picasso Target that passes each load stage to one callback as a Drawable: the placeholder, which
 * may be null, before loading, then the error drawable after logging, or the loaded bitmap wrapped
 * in a BitmapDrawable.
 */
package com.obdaro.android.ui.components.picasso

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import timber.log.Timber

class DrawableTarget(
  val resources: Resources,
  val onDrawable: (Drawable?) -> Unit
) : Target {

  override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    onDrawable(placeHolderDrawable)
  }

  override fun onBitmapFailed(error: Exception, errorDrawable: Drawable?) {
    Timber.e(error, "Failed to load bitmap for streaming audio view")
    onDrawable(errorDrawable)
  }

  override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
    // Passing resources lets the drawable scale for the display density.
    onDrawable(BitmapDrawable(resources, bitmap))
  }
}
