/*
 * Shows a Google native ad as a stream item. The constructor registers the bound child views as
 * the asset views of the NativeAdView, so setNativeAd can later hand it the ad. The presenter
 * fills the text assets, the media aspect ratio and the ad itself through the View callbacks. The
 * disclaimer chip is built once and put in front of every headline. The stream's tint hook
 * recolours that chip's background without rebuilding the headline text.
 */
package com.obdaro.android.ui.ads.views

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.obdaro.android.ui.ads.utils.CustomAdStyler
import com.obdaro.android.ui.ads.viewmodel.GamBoxAdPresenter
import com.obdaro.android.ui.application.AppStateManager
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixrotor.android.mln.kotlin.extensions.bind
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R

class GamStreamAdViewHolder(itemView: View, invert: Boolean) :
        PresentableViewHolder<GamBoxAdPresenter.View, GamBoxAdPresenter>(itemView),
        GamBoxAdPresenter.View, StreamTintHook.Tintable {

    private val constraintLayout = itemView.bind<ConstraintLayout>(R.id.ad_constraint)
    private val advertisementTitle = itemView.bind<TextView>(R.id.stream_ad_view_dfp_advertisement_title)
    private val mediaView = itemView.bind<MediaView>(R.id.ad_media_view)
    private val titleView = itemView.bind<TextView>(R.id.title)
    private val descriptionView = itemView.bind<TextView>(R.id.description)
    private val footerView = itemView.bind<StreamFooterViewGroup>(R.id.stream_footer)
    private val callToActionButton = itemView.bind<Button>(R.id.call_to_action)
    /**
     * Starts with the app theme's tint colour. setTint later changes the colour of this same
     * object, which is shared with the disclaimer span below.
     */
    private val disclaimerBackground = CustomAdStyler.getAdChipBackground(context, AppStateManager.appThemeTinter.color)
    /**
     * The chip text is built once and reused as the prefix of every headline.
     */
    private val disclaimer = CustomAdStyler.setChipOnText(disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))

    /**
     * A single ConstraintSet is reused for every setMediaAspectRatio call, so each new ratio
     * overwrites the last.
     */
    private val constraintSet = ConstraintSet()

    private val dfpContentAd: NativeAdView = itemView.bind(R.id.dfp_content_ad_view)

    init {
        // The clone runs before invertStreamAd. Each later applyTo writes back the constraints as
        // they stood at this point, plus the ratio change.
        constraintSet.clone(constraintLayout)
        if (invert){
            CustomAdStyler.invertStreamAd(constraintLayout, advertisementTitle, titleView, descriptionView, footerView, callToActionButton)
        }
        // The asset views are registered here, before any setNativeAd call, so the ad SDK knows
        // which views show which asset.
        dfpContentAd.let {
            it.mediaView = mediaView
            it.headlineView = titleView
            it.bodyView = descriptionView
            it.callToActionView = callToActionButton
            it.advertiserView = footerView
        }
    }

    /**
     * Only the shared chip background changes. The title is invalidated so its span redraws with
     * the new colour.
     */
    override fun setTint(@ColorInt tint: Int) {
        disclaimerBackground.backgroundColor = tint
        titleView.invalidate()
    }

    override fun setCallToAction(callToAction: CharSequence?) {
        callToActionButton.bindOrHide(callToAction) {
            text = it
        }
    }


    override fun setHeadline(headline: CharSequence?) {
        titleView.bindOrHide(headline) {
            // Joins the disclaimer chip, one space and the headline. For the headline "Big sale",
            // the text becomes "[chip] Big sale".
            text = SpannableStringBuilder().append(disclaimer).append(" ").append(it)
        }
    }


    override fun setBody(body: CharSequence?) {
        descriptionView.bindOrHide(body) {
            text = it
        }
    }


    override fun setAdvertiser(advertiser: CharSequence?) {
        // The footer is set directly, so a null advertiser is passed on as is, with no bindOrHide
        // step.
        footerView.text = advertiser
    }

    override fun setMediaAspectRatio(ratio: Float) {
        // The float becomes the ratio string. For example, 1.5f gives "1.5", which
        // ConstraintLayout reads as width divided by height.
        constraintSet.setDimensionRatio(mediaView.id, ratio.toString())
        constraintSet.applyTo(constraintLayout)
    }

    override fun setNativeAd(ad: NativeAd) {
        dfpContentAd.setNativeAd(ad)
    }

    companion object {
        @JvmStatic
        fun factory(invert: Boolean): ViewHolderFactory<GamStreamAdViewHolder> =
                object : ViewHolderFactory<GamStreamAdViewHolder> {
                    // The layout is inflated without attaching it to the parent, because the
                    // adapter adds the item view itself.
                    override fun createViewHolder(parent: ViewGroup): GamStreamAdViewHolder {
                        return LayoutInflater.from(parent.context)
                                .inflate(R.layout.stream_ad_view_dfp, parent, false)
                                .run { GamStreamAdViewHolder(this, invert) }
                    }

                    override fun getViewHolderType(): Class<GamStreamAdViewHolder> = GamStreamAdViewHolder::class.java

                }
    }
}
