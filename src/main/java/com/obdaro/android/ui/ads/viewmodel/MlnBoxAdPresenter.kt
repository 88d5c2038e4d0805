/*
 * Presents an MLN box ad as a list row. The shared FACTORY builds one presenter per box item, and
 * attachView gives the view the image URL. The presenter then reports impressions to the ad and
 * passes taps to the view, which opens the ad.
 */
package com.obdaro.android.ui.ads.viewmodel

import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.stream.MlnStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnBoxAdPresenter(private val data: MlnStreamData.Box): ListPresenter<MlnBoxAdPresenter.View> {
    private var viewRef: View? by WeakRef(null)
    override fun getViewType(): Class<View> = View::class.java
    fun sendImpression() {
        data.ad.onImpression()
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setImage(data.imageUrl)
    }

    /**
     * Does nothing when no view is attached, because the call is skipped on a null reference.
     */
    fun launchAd() {
        viewRef?.openAd(data.ad)
    }

    override fun detach() {
        viewRef = null
    }

    object FACTORY: StreamAdapter.PresenterFactory<MlnStreamData.Box, View, MlnBoxAdPresenter> {
        override fun canCreate(data: MlnStreamData.Box): Boolean = true
        override fun createPresenter(data: MlnStreamData.Box): MlnBoxAdPresenter = MlnBoxAdPresenter(data)
    }

    interface View {
        fun setImage(imageUrl: String)
        fun openAd(boxAd: MlnAd.Box)
    }
}
