/*
 * Starts StreamAdInjector.inject only while the lifecycle owner is resumed. inject keeps just the
 * latest request, and it runs at once if visible or otherwise on the next ON_RESUME. ON_DESTROY
 * cancels the running injection and drops any waiting request.
 */
package com.obdaro.android.ui.ads.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse

import rx.Subscription

class ViewStateInjector : LifecycleObserver {

  private data class InjectRequest(val adRequest: AdMediator<AdResponse.Stream>,
                                   val recyclerView: RecyclerView,
                                   val adPlacer: AdPlacer)

  private var injectSubscription : Subscription? = null
  private var pending: InjectRequest? = null
  private var visible = false

  fun inject(adRequest: AdMediator<AdResponse.Stream>, recyclerView: RecyclerView, adPlacer: AdPlacer) {
    // Cancelling first keeps only one injection active, and a newer request replaces one that has
    // not yet started.
    injectSubscription?.unsubscribe()
    pending = InjectRequest(adRequest, recyclerView, adPlacer)
    injectPending()
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onVisible() {
    visible = true
    injectPending()
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun onHidden() {
    visible = false
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun onCleanup() {
    injectSubscription?.unsubscribe()
    pending = null
  }

  private fun injectPending() {
    // While paused, the request stays pending until onVisible runs.
    if (!visible) return
    val inject = pending ?: return
    val (adRequest, recyclerView, adPlacer) = inject
    // Cleared before starting, so a later resume does not run the same request twice.
    pending = null
    injectSubscription = StreamAdInjector.inject(adRequest, recyclerView, adPlacer)
  }
}
