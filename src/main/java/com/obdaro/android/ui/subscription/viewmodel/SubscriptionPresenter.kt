/*
 * Backs a switch row that turns push notifications for one topic or weather channel on or off.
 * getSubscriptionState reads the current state through Subscribable, stores it and pushes it to
 * the switch. setDesiredSubscriptionState makes the subscribe or unsubscribe call, reads the state
 * back, then replaces any earlier pushStreamObservable subscription with one that reads it again
 * on the main thread. detach cancels that subscription and drops the view, which is held weakly
 * through WeakRef.
 */
package com.obdaro.android.ui.subscription.viewmodel

import android.content.Context
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SubscriptionPresenter(val data: PushTopicData) : ListPresenter<SubscriptionPresenter.View>, Subscribable {

    private var viewRef: View? by WeakRef(null)
    private var subscription: Subscription? = null
    private var subscribed = false

    fun getSubscriptionState(context: Context) {
        // Every type other than NEWS, OTHER included, is checked as a weather channel.
        subscribed = if(data.type == PushType.NEWS) {
            isSubscribedToTopic(context, data.channelId)
        } else {
            isSubscribedToWeatherChannel(context, data.channelId)
        }
        viewRef?.setSwitchState(subscribed)
    }

    fun setDesiredSubscriptionState(context: Context, subscribe: Boolean) {
        // Example: NEWS with subscribe false calls unsubscribeFromTopic; the Boolean results of
        // these calls are ignored, and the switch shows whatever the next read returns.
        when {
            data.type == PushType.NEWS -> when(subscribe) {
                true -> subscribeToTopic(context, data.channelId)
                false -> unsubscribeFromTopic(context, data.channelId)
            }
            else -> when(subscribe) {
                true -> subscribeToWeatherChannel(context, data.channelId)
                false -> unsubscribeFromWeatherChannel(context, data.channelId)
            }
        }

        getSubscriptionState(context)
        // Cancels the previous listener first, so repeated toggles keep one stream subscription
        // per presenter and not one per toggle.
        subscription?.unsubscribe()
        subscription = pushStreamObservable.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The state is read again whenever the push manager reports REQUESTING. The context is
            // held by this subscription until the next toggle or until the view is detached.
            state -> if(state.state == PushManager.UpdateResult.State.REQUESTING) {
            getSubscriptionState(context)
        }}
    }

    override fun attachView(view: View) {
        viewRef = view
        // setupStyle runs before setData; attaching does not read the subscription state, so the
        // switch shows it only after getSubscriptionState is called.
        view.setupStyle()
        view.setData(data)
    }

    override fun detach() {
        // The push stream subscription is cancelled on detach and the view reference is cleared.
        subscription?.unsubscribe()
        subscription = null
        viewRef = null
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    interface View {
        fun setData(data: PushTopicData)
        fun setupStyle()
        fun setSwitchState(enabled: Boolean)
    }

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, SubscriptionPresenter> {
        override fun canCreate(data: PushTopicData): Boolean {
            return true
        }

        override fun createPresenter(data: PushTopicData): SubscriptionPresenter {
            return SubscriptionPresenter(data)
        }
    }
}
