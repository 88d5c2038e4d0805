/*
 * Presents one feed ad from a stream item to a view. attachView pushes the image URL, title and
 * text to the view and keeps a weak reference to it, and detach clears that reference. launchAd
 * opens the ad only through a view that is still attached. sendImpression goes straight to the ad,
 * without needing a view.
 */
package com.obdaro.android.data.ads.networks.mln.stream

import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnFeedAdPresenter(private val data: MlnStreamData.Feed): ListPresenter<MlnFeedAdPresenter.View>{
    fun sendImpression() {
        data.ad.onImpression()
    }


    /**
     * Held weakly, so after detach or garbage collection launchAd does nothing.
     */
    private var viewRef by WeakRef<View>(null)

    fun launchAd() {
        viewRef?.openAd(data.ad)
    }

    object FACTORY: StreamAdapter.PresenterFactory<MlnStreamData.Feed, View, MlnFeedAdPresenter>{
        /**
         * Accepts every Feed item.
         */
        override fun canCreate(data: MlnStreamData.Feed): Boolean {
            return true
        }

        override fun createPresenter(data: MlnStreamData.Feed): MlnFeedAdPresenter {
            return MlnFeedAdPresenter(data)
        }

    }


    override fun getViewType() =
        View::class.java

    override fun attachView(view: View) {
        viewRef = view
        view.setContent(data.imageUrl, data.title, data.content)
    }

    override fun detach() {
        viewRef = null
    }


    interface View {
        fun setContent(imageUrl: String, title: String, content: String)
        fun openAd(feedAd: MlnAd.Feed)
    }
}
