package com.obdaro.android.ui.components.picasso

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import timber.log.Timber

/**
 * This is a primitive caching Target that uses Picasso internally. It has a width and height. When
 * a uri is used the image will be resized, cropped and added to a bitmap, which is assigned to this
 * PicassoCachingTarget.
 */
class PicassoCachingTarget(
  listener: Listener,
  val width: Int,
  val height: Int
) : Target {

  /**
   * Only a weak reference is kept, so this target never keeps the listener alive; callbacks stop
   * once it is collected.
   */
  private val listener: Listener? by WeakRef(listener)
  var uri: String? = null
  var bitmap: Bitmap? = null

  fun cancel() {
    Timber.e("canceling image request")
    Picasso.get().cancelRequest(this)
    bitmap = null
    uri = null
  }

  fun getImage(uri: String?): Bitmap? {
    // A request starts only when the uri changes; repeated calls with the same uri return the
    // cached bitmap, or null while loading.
    if (this.uri != uri) {
      this.uri = uri
      // The old bitmap is dropped at once so a caller never gets an image belonging to the
      // previous uri.
      this.bitmap = null
      Timber.e("Attempting to get image for uri $uri")
      if (uri != null) {
        Picasso.get().load(uri).resize(width, height).centerCrop().noPlaceholder().into(this)
      }
    }
    return this.bitmap
  }

  override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

  }

  override fun onBitmapFailed(error: Exception, errorDrawable: Drawable?) {
    Timber.e(error, "failed to load bitmap into caching target")
    val hadBitmap = bitmap != null
    this.bitmap = null
    // The listener is told only when a shown image is being cleared; a failure with nothing cached
    // stays silent.
    if (hadBitmap) {
      listener?.onImageUpdate(uri, null)
    }
  }

  override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
    this.bitmap = bitmap
    listener?.onImageUpdate(uri, bitmap)
  }


  interface Listener {
    fun onImageUpdate(uri: String?, bitmap: Bitmap?)
  }
}
