package com.obdaro.android.ui.ads.utils

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.tools.data.Preconditions
import com.google.common.base.MoreObjects

import rx.Observable
import rx.subjects.PublishSubject

class AdStateMachine(private val adMediator: AdMediator<AdResponse.Stream>) {

  sealed class AdState {
    object Idle : AdState()
    object Requesting : AdState()
    class Filled(val ad: AdResponse.Stream) : AdState()
    class Placeholder(val ad: AdResponse.Stream) : AdState()

    override fun toString(): String = MoreObjects.toStringHelper(this).toString()
  }

  private val bus = PublishSubject.create<Context>()

  /**
   * Placeholder events are merged alongside request results. A placeholder response that is not a
   * Stream maps to null, so subscribers can receive null.
   */
  fun observe(): Observable<AdState> =
      Observable.merge(
          //Each requested context triggers a new ad request
          bus.flatMap { context ->
            adMediator.request(context)
                //If the ad completes, map to a filled ad response
                .map<AdState> { AdState.Filled(it) }
                //If the ad completes without data, map to an idle state
                .defaultIfEmpty(AdState.Idle)
                //When the ad is requested, map to a requesting state
                .startWith(AdState.Requesting)
          }.startWith(AdState.Idle),
          adMediator.observePlaceholder()
              .map { (it as? AdResponse.Stream)?.let { stream -> AdState.Placeholder(stream) } })

  /**
   * Must be called on the main thread. Contexts sent before anyone subscribes to observe() are
   * lost, because PublishSubject does not replay.
   */
  fun requestAd(context: Context) {
    Preconditions.checkOnMainThread()
    bus.onNext(context)
  }

  /**
   * Completes the request stream; requestAd after this has no effect on existing subscribers.
   */
  fun end() {
    Preconditions.checkOnMainThread()
    bus.onCompleted()
  }

}
