/*
 * Turns RecyclerView child-attach callbacks into an Observable of view holders. Each subscription
 * registers its own listener, which forwards every attached view while the subscriber is active
 * and ignores detach events.
 */
package com.obdaro.android.ui.ads.utils

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import rx.Observable
import rx.Subscriber
import rx.subscriptions.Subscriptions

class OnViewHolderAttached private constructor(
    val subscriber: Subscriber<in View>
) : RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewDetachedFromWindow(view: View) = Unit

    override fun onChildViewAttachedToWindow(view: View) {
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(view)
        }
    }

    companion object {

        @JvmStatic
        fun observe(recyclerView: RecyclerView): Observable<RecyclerView.ViewHolder> =
                Observable.unsafeCreate<View> { subscriber ->
                    val attached = OnViewHolderAttached(subscriber)
                    // The cleanup is registered before the listener is added, so unsubscribing at
                    // any point removes the listener again.
                    subscriber.add(Subscriptions.create {
                        recyclerView.removeOnChildAttachStateChangeListener(attached)
                    })
                    // Skips registration if the subscriber was already unsubscribed during setup.
                    if (!subscriber.isUnsubscribed) {
                        recyclerView.addOnChildAttachStateChangeListener(attached)
                    }
                }.map(recyclerView::getChildViewHolder)
                        .onBackpressureLatest()
    }

}
