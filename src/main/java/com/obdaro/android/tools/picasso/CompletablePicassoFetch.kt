package com.obdaro.android.tools.picasso

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import rx.Completable
import rx.CompletableSubscriber
import rx.schedulers.Schedulers

/**
 *
 * A basic RX enabled Picasso "Fetch" request. This is useful for pre-fetching the images you want to be cached for later use
 */
class CompletablePicassoFetch private constructor(val imageUrl: String) : Completable.OnSubscribe {


  companion object {
    @JvmStatic
    fun fetch(imageUrl: String): Completable {
      // Subscription is moved to the io scheduler, so Picasso.get() and the fetch call run off the
      // calling thread.
      return Completable.create(CompletablePicassoFetch(imageUrl)).subscribeOn(Schedulers.io())
    }

  }

  /**
   * Completes when Picasso reports the image fetched and errors with Picasso's exception
   * otherwise; unsubscribing does not cancel the fetch.
   */
  override fun call(t: CompletableSubscriber) {
    Picasso.get().load(imageUrl).fetch(object : Callback {
      override fun onSuccess() {
        t.onCompleted()
      }

      override fun onError(e: Exception) {
        t.onError(e)
      }
    })
  }

}
