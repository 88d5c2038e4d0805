/*
 * Shows a tappable image box ad. The presenter supplies the image URL, which Picasso loads into
 * the ImageView. A tap goes to the presenter's launchAd, and the presenter calls back openAd,
 * which hands the context to the ad's own onClick. Each time the item becomes visible, the holder
 * asks the presenter to send an impression.
 */
package com.obdaro.android.ui.ads.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.ui.ads.viewmodel.MlnBoxAdPresenter
import com.ixrotor.android.mln.kotlin.extensions.bind
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import timber.log.Timber

class MlnBoxAdViewHolder(itemView: View)
    : PresentableViewHolder<MlnBoxAdPresenter.View, MlnBoxAdPresenter>(itemView), MlnBoxAdPresenter.View {


    /**
     * The click listener is set once, at construction. A tap while no presenter is bound does
     * nothing.
     */
    private val imageView = itemView.bind<ImageView>(R.id.ad_image).apply {
        setOnClickListener {
            Timber.d("Here -> click in the MlnBoxAdViewHolder")
            presenter?.launchAd()
        }
    }

    override fun setImage(imageUrl: String) {
        Picasso.get().load(imageUrl).into(imageView)
    }

    override fun openAd(boxAd: MlnAd.Box) {
        boxAd.onClick(context)
    }

    /**
     * The base handling runs first. An impression request is then sent each time the item turns
     * visible, so one item can report more than once as it scrolls in and out.
     */
    override fun onVisibilityChange(visible: Boolean) {
        super.onVisibilityChange(visible)
        if (visible) presenter?.sendImpression()
    }

    /**
     * The factory keeps no settings, so one shared object serves every item.
     */
    object FACTORY : ViewHolderFactory<MlnBoxAdViewHolder> {

        override fun createViewHolder(parent: ViewGroup): MlnBoxAdViewHolder = LayoutInflater.from(parent.context)
                .inflate(R.layout.frontpage_box_ad_mln_layout, parent, false)
                .run { MlnBoxAdViewHolder(this) }

        override fun getViewHolderType(): Class<MlnBoxAdViewHolder> = MlnBoxAdViewHolder::class.java

    }
}
