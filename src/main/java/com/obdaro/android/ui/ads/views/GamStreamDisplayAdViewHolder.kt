/*
 * Shows a ready-made AdManagerAdView banner inside a card. The holder never creates the ad view.
 * setData takes it from the data, unhooks it from any earlier parent and adds it to the frame.
 * detach removes it again and drops the reference, so the same ad view can move between holders as
 * items are recycled. The constructor flags choose which label shows and whether the card is
 * styled as inverted.
 */
package com.obdaro.android.ui.ads.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamDisplayData
import com.obdaro.android.ui.ads.utils.CustomAdStyler
import com.obdaro.android.ui.ads.viewmodel.GamStreamDisplayAdPresenter
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ixrotor.android.mln.kotlin.extensions.bind
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R

class GamStreamDisplayAdViewHolder(itemView: View, invert: Boolean, forFrontPage: Boolean) :
        PresentableViewHolder<GamStreamDisplayAdPresenter.View, GamStreamDisplayAdPresenter>(itemView), GamStreamDisplayAdPresenter.View {

    /**
     * Holds the ad view only between setData and detach. It is null otherwise, so detach can be
     * called on a holder that is not bound.
     */
    private var adView: AdManagerAdView? = null

    private val cardView = itemView.bind<CardView>(R.id.root_card)
    private val titleView = itemView.bind<TextView>(R.id.title)
    private val adFrame = itemView.bind<FrameLayout>(R.id.ad_view_frame)
    private val bottomTextView = itemView.bind<TextView>(R.id.bottom_textview)

    init {
        // On the front page, the title shows and the bottom text is hidden. Everywhere else, the
        // title is hidden instead.
        if (!forFrontPage) {
            titleView.visibility = View.GONE
        } else {
            bottomTextView.visibility = View.GONE
        }
        if (invert) {
            CustomAdStyler.invertStreamAd(cardView, bottomTextView, null, null, null)
        }
    }

    override fun setData(data: GamAdStreamDisplayData, isWide: Boolean) {
        adView = data.adView
        // A view can have only one parent. Without this removal, adding an ad view still held by
        // another frame would throw. The safe cast also covers a parent that is null.
        adView?.parent.let {
            (it as? ViewGroup)?.removeView(adView)
        }
        adFrame.addView(adView)
        // The label text is set again on every bind.
        bottomTextView.text = context.getString(R.string.advertisement)
    }

    override fun detach() {
        // Removing the ad view frees it so a later setData in another holder can add it.
        adView?.let {
            adFrame.removeView(it)
        }
        adView = null
    }

    companion object {
        @JvmStatic
        fun factory(invert: Boolean, forFrontPage: Boolean): ViewHolderFactory<GamStreamDisplayAdViewHolder> =
                object : ViewHolderFactory<GamStreamDisplayAdViewHolder> {
                    override fun createViewHolder(parent: ViewGroup): GamStreamDisplayAdViewHolder {
                        return LayoutInflater.from(parent.context)
                                .inflate(R.layout.stream_display_ad_view_dfp, parent, false)
                                .run { GamStreamDisplayAdViewHolder(this, invert, forFrontPage) }
                    }

                    override fun getViewHolderType(): Class<GamStreamDisplayAdViewHolder> = GamStreamDisplayAdViewHolder::class.java

                }
    }
}
