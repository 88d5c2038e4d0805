/*
 * Shows a Facebook Audience Network NativeAd in a stream card that is driven by
 * FacebookStreamAdPresenter through its View interface. Each view is looked up once when the
 * holder is built, and the invert flag restyles the card once in init. setTint recolors the card
 * foreground. setNativeAd fills the texts, rebuilds the ad-options badge and registers the
 * clickable views, and clearNativeAd undoes the registration and the badge. The companion factory
 * inflates the layout and passes the invert flag to each new holder.
 */
package com.obdaro.android.data.ads.networks.facebook

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.obdaro.android.ui.ads.utils.CustomAdStyler
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.requireViewById
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R

class FacebookStreamAdViewHolder(
        itemView: View,
        invert: Boolean)
    : PresentableViewHolder<FacebookStreamAdPresenter.View, FacebookStreamAdPresenter>(itemView),
        FacebookStreamAdPresenter.View,
        StreamTintHook.Tintable {

    private val cardView: CardView = requireViewById(R.id.root_card)
    private val adLayout: NativeAdLayout = requireViewById(R.id.fb_native_layout)
    private val adIcon: MediaView = requireViewById(R.id.ad_icon)
    private val adMedia: MediaView = requireViewById(R.id.ad_media_view)
    private val adOptions: FrameLayout = requireViewById(R.id.ad_options)
    private val adTitle: TextView = requireViewById(R.id.ad_title)
    private val sponsored: TextView = requireViewById(R.id.sponsored_label)
    private val adDescription: TextView = requireViewById(R.id.ad_description)
    private val adLink: TextView = requireViewById(R.id.ad_link)
    private val adBody: TextView = requireViewById(R.id.ad_body)
    private val callToAction: TextView = requireViewById(R.id.call_to_action)
    /**
     * These views are handed to the SDK as clickable when the ad is registered. adOptions and the
     * card itself are not in the list.
     */
    private val clickableViews = listOf<View>(
            adIcon,
            adMedia,
            adTitle,
            sponsored,
            adDescription,
            adLink,
            adBody,
            callToAction)

    /**
     * Styling runs once per holder, not on each bind, so a holder built with invert keeps that
     * look for every ad bound to it.
     */
    init {
        if (invert) {
            CustomAdStyler.invertStreamAd(cardView, adTitle, adBody, null, callToAction)
            adOptions.background = null
        }
    }

    override fun setTint(tint: Int) = AppThemeTinter(tint, false).tintForeground(cardView)

    override fun setNativeAd(ad: NativeAd) {
        // Clears any earlier view registration for this ad before the views are bound again.
        ad.unregisterView()

        adTitle.bindOrHide(ad.advertiserName) { text = it }
        adDescription.bindOrHide(ad.adBodyText) { text = it }
        // Falls back to the app's own label when the SDK gives no translated sponsored text.
        sponsored.text = ad.sponsoredTranslation ?: context.getString(R.string.advertisement)

        // The old badge is removed first so that binding a recycled holder again does not stack a
        // second AdOptionsView.
        adOptions.removeAllViews()
        val options = AdOptionsView(context, ad, adLayout)
        adOptions.addView(options)
        adDescription.text = ad.adBodyText
        adLink.bindOrHide(ad.adSocialContext) {
            text = it
        }
        adBody.bindOrHide(ad.adHeadline) { text = it }
        callToAction.bindOrHide(ad.adCallToAction) { text = it }
        // Registers the whole NativeAdLayout with the media view, the icon view and the clickable
        // list.
        ad.registerViewForInteraction(adLayout, adMedia, adIcon, clickableViews)
    }

    override fun clearNativeAd(ad: NativeAd) {
        ad.unregisterView()
        adOptions.removeAllViews()
    }

    companion object {
        @JvmStatic
        fun factory(invert: Boolean) = object : ViewHolderFactory<FacebookStreamAdViewHolder> {
            override fun createViewHolder(parent: ViewGroup) =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.stream_ad_view_facebook, parent, false)
                            .let { FacebookStreamAdViewHolder(it, invert) }

            override fun getViewHolderType() = FacebookStreamAdViewHolder::class.java
        }
    }
}
