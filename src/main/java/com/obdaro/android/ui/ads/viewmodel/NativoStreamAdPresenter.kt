/*
 * Presents a Nativo native ad inside a stream list. FACTORY creates a presenter for each data
 * item. attachView passes the ad's title, preview text, preview image URL and author name into the
 * view, and openAd asks the attached view to show the ad's landing page.
 */
package com.obdaro.android.ui.ads.viewmodel

import com.obdaro.android.data.ads.networks.nativo.NativoStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import net.nativo.sdk.ntvcore.NtvAdData

class NativoStreamAdPresenter(val adData: NativoStreamData) : ListPresenter<NativoStreamAdPresenter.View> {
    private var viewRef: View? by WeakRef()

    /**
     * Skipped silently when no view is attached, so a tap after detach has no effect.
     */
    fun openAd() {
        viewRef?.openLanding(adData.nativoAd)
    }

    override fun attachView(view: View) {
        viewRef = view
        with(adData.nativoAd) {
            view.setContent(
                    title = title,
                    description = previewText,
                    imageUrl = previewImageURL,
                    sponsor = authorName
            )
        }
    }

    override fun getViewType(): Class<View> = View::class.java
    override fun detach() {
        viewRef = null
    }

    companion object {
        /**
         * Exposed as a static field so Java callers can reach it directly, without going through
         * the companion.
         */
        @JvmField
        val FACTORY: StreamAdapter.PresenterFactory<NativoStreamData, View, NativoStreamAdPresenter> = object : StreamAdapter.PresenterFactory<NativoStreamData, View, NativoStreamAdPresenter> {
            override fun createPresenter(data: NativoStreamData): NativoStreamAdPresenter = NativoStreamAdPresenter(data)

            override fun canCreate(data: NativoStreamData): Boolean = true
        }
    }

    interface View {
        fun setContent(title: String, description: String, imageUrl: String, sponsor: String)
        fun openLanding(ad: NtvAdData)
    }
}
