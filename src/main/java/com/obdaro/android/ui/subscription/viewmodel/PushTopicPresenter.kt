/*
 * Presents one push topic row and keeps its follow state in step with the push subscription calls
 * from Subscribable. The first-in-list and enabled flags are cached here, so values set before a
 * view is attached are passed on by attachView, and values set afterwards go straight to the view.
 * subscribe and unsubscribe choose the weather-channel or topic calls by the data's PushType and
 * report the outcome through setFollowing. isFollowing answers the same question without touching
 * the view.
 */
package com.obdaro.android.ui.subscription.viewmodel

import android.content.Context
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import timber.log.Timber

class PushTopicPresenter(private val data: PushTopicData) : ListPresenter<PushTopicPresenter.View>, Subscribable {

    /**
     * Read through the WeakRef delegate, so any access may give null; for that reason every view
     * call here uses ?. and is skipped when no view is held.
     */
    private var viewRef: View? by WeakRef(null)
    /**
     * null means setIsFirst has not been called yet; attachView passes the null on to the view as
     * it is.
     */
    private var isFirstInList: Boolean? = null
    private var isMainTopic: Boolean? = null
    /**
     * Starts as true, so setEnabled(true) before any other change returns early and never reaches
     * the view.
     */
    private var isEnabled: Boolean = true

    fun isFollowing(context: Context): Boolean {
        return isFollowing(context, data.channelId, data.type)
    }

    override fun detach() {
        viewRef?.detach()
        viewRef = null
    }

    fun setIsFirst(isFirst: Boolean) {
        isFirstInList = isFirst
        viewRef?.setIsFirst(isFirst)
    }

    fun setEnabled(shouldEnableView: Boolean) {
        // Skips both the view call and the store when the value is unchanged: with isEnabled
        // false, setEnabled(false) does nothing.
        if (shouldEnableView == isEnabled) {
            return
        }

        viewRef?.setEnabled(shouldEnableView)
        isEnabled = shouldEnableView
    }

    /**
     * Every branch tells the view the outcome: a failed subscribe sets following to false, and
     * OTHER always does.
     */
    fun subscribe(context: Context) {
        // Update the state of the view with the result
        when(data.type) {
            PushType.WEATHER -> {
                Timber.e("subscribing to weather channel:"+ data.channelId)
                if(subscribeToWeatherChannel(context, data.channelId)) {
                    viewRef?.setFollowing(true)
                } else {
                    viewRef?.setFollowing(false)
                }
            }
            PushType.NEWS -> {
                if(subscribeToTopic(context, data.channelId)) {
                    viewRef?.setFollowing(true)
                } else {
                    viewRef?.setFollowing(false)
                }
            }
            else -> {
                Timber.e("PushType OTHER found. Data:$data")
                viewRef?.setFollowing(false)
            }
        }
    }

    /**
     * Only a successful unsubscribe reaches the view; on failure, or for OTHER, the view keeps its
     * current following state.
     */
    fun unsubscribe(context: Context) {
        // Update the state of the view upon success
        when(data.type) {
            PushType.WEATHER -> {
                if(unsubscribeFromWeatherChannel(context, data.channelId)) {
                    viewRef?.setFollowing(false)
                }
            }
            PushType.NEWS -> {
                if(unsubscribeFromTopic(context, data.channelId)) {
                    viewRef?.setFollowing(false)
                }
            }
            else -> {
                Timber.e("PushType OTHER found. Data:$data")
            }
        }
    }

    override fun attachView(view: View) {
        viewRef = view
        // Passes the cached flags along with the data, so a recycled view gets the state set while
        // it was away.
        view.setData(data, isEnabled, isMainTopic, isFirstInList)
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    private fun isFollowing(context: Context, channelId: String, type: PushType): Boolean {
        // The when covers each of the three PushType values with no else; OTHER is logged and
        // counts as not following.
        return when(type) {
            PushType.NEWS -> {
                isSubscribedToTopic(context, channelId)
            }
            PushType.WEATHER -> {
                isSubscribedToWeatherChannel(context, channelId)
            }
            PushType.OTHER -> {
                Timber.e("PushType OTHER found. Data:$data")
                false
            }
        }
    }

    interface View {

        fun setData(data: PushTopicData, shouldEnableView: Boolean, isMainTopic: Boolean?, isFirstInList: Boolean?)

        fun detach()

        fun setFollowing(shouldFollow: Boolean)

        fun setIsFirst(isFirst: Boolean)

        fun setEnabled(shouldEnableView: Boolean)
    }

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, PushTopicPresenter> {

        override fun canCreate(data: PushTopicData): Boolean {
            // Accepts every PushTopicData, so this factory never declines a row.
            return true
        }

        override fun createPresenter(data: PushTopicData): PushTopicPresenter {
            return PushTopicPresenter(data)
        }
    }
}
