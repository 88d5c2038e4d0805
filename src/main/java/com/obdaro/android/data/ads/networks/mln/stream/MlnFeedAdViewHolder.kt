/*
 * Displays a feed ad card in a stream and acts as MlnFeedAdPresenter's view. The constructor finds
 * the views, wires the card and the call-to-action button to launch the ad through the presenter,
 * and builds a disclaimer chip colored with the app theme tint. setContent loads the image with
 * Picasso and writes the title with the chip in front of it. An impression is sent each time the
 * holder becomes visible. setTint later recolors the chip span.
 */
package com.obdaro.android.data.ads.networks.mln.stream

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.ui.ads.utils.CustomAdStyler
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.ChipTextSpan
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.find
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

class MlnFeedAdViewHolder(itemView: View, invert: Boolean)
    : PresentableViewHolder<MlnFeedAdPresenter.View, MlnFeedAdPresenter>(itemView),
        StreamTintHook.Tintable,
        MlnFeedAdPresenter.View {

    private val cardView: CardView
    private val imageView: ImageView
    private val adTitleView: TextView
    private val adContentView: TextView
    private val callToAction: TextView

    /**
     * The span used inside disclaimer. setTint changes its color and then invalidates the title so
     * the new color is drawn.
     */
    private val disclaimerBackground: ChipTextSpan
    private val disclaimer: CharSequence
    override fun setContent(imageUrl: String, title: String, content: String) {
        // fit() scales the image to the ImageView's measured bounds, and centerCrop() fills those
        // bounds by cropping the overflow.
        Picasso.get().load(imageUrl).fit().centerCrop().into(imageView)

        // For example, the disclaimer chip, a space and then "Title" make up a single title line.
        adTitleView.text = SpannableStringBuilder()
            .append(disclaimer, " ", title)

        adContentView.text = content
    }

    override fun onVisibilityChange(visible: Boolean) {
        super.onVisibilityChange(visible)
        // Sends one impression for each change to visible. presenter is null while the holder is
        // unbound, so nothing is sent then.
        if (visible) presenter?.sendImpression()

    }

    init {
        cardView = itemView.find(R.id.root_card)
        cardView.setOnClickListener { presenter?.launchAd() }

        imageView = itemView.find(R.id.ad_content_image)
        adTitleView= itemView.find(R.id.title)
        adContentView= itemView.find(R.id.description)

        callToAction = itemView.find(R.id.call_to_action)
        callToAction.setOnClickListener { presenter?.launchAd() }

        // The starting chip color is read once from the theme tint. setTint replaces it later.
        disclaimerBackground =
            CustomAdStyler.getAdChipBackground(context, AppStateManager.appThemeTinter.color)

        val string = context.getString(R.string.mln_ad_disclaimer)
        disclaimer =
            CustomAdStyler.setChipOnText(disclaimerBackground,
                string
            )

        // Inversion is applied once, when the holder is created, and also covers the footer view
        // that is not kept as a field.
        if (invert) {
            CustomAdStyler.invertStreamAd(
                cardView,
                adTitleView,
                adContentView,
                itemView.find(R.id.stream_footer),
                callToAction)
        }
    }

    override fun openAd(feedAd: MlnAd.Feed) { feedAd.onClick(context) }



    override fun setTint(tint: Int) {
        disclaimerBackground.backgroundColor = tint
        adTitleView.invalidate()
    }

    /**
     * Inflates with attachToRoot false so the parent can add the item view itself, and passes
     * invert to every holder it creates.
     */
    class Factory(val invert: Boolean): ViewHolderFactory<MlnFeedAdViewHolder> {
        override fun createViewHolder(parent: ViewGroup): MlnFeedAdViewHolder =

            MlnFeedAdViewHolder(
                LayoutInflater.from(parent.context)
                .inflate(R.layout.stream_ad_view_mln, parent, false),
                invert)


        override fun getViewHolderType() = MlnFeedAdViewHolder::class.java
    }

}
