/*
 * Restyles stream ad views for a dark screen and builds chip-styled text for ad labels. Each
 * invertStreamAd overload sets the container background and the text colours from two dark-theme
 * colour resources, and skips any view passed as null. getAdChipBackground builds a ChipTextSpan
 * from dimension resources, and setChipOnText applies that span across a whole string.
 */
package com.obdaro.android.ui.ads.utils

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.obdaro.android.ui.ads.views.StreamFooterViewGroup
import com.obdaro.android.ui.components.utils.ChipTextSpan
import com.ixrotor.android.mln.kotlin.extensions.setMargins
import com.newssynergy.farm.R

object CustomAdStyler {
    fun invertStreamAd(cardView: CardView,
                       title: TextView?,
                       content: TextView?,
                       footerView: StreamFooterViewGroup?,
                       callToAction: TextView?) {

        // Both colours are resolved through the container's context, so the resource lookup
        // follows that view's theme.
        val background = ContextCompat.getColor(cardView.context, R.color.colorDarkScreenBackground)
        val onBackground = ContextCompat.getColor(cardView.context, R.color.colorDarkScreenOnSurface)

        cardView.let {
            it.setBackgroundColor(background)
            // Zero elevation and zero radius remove the card's shadow and rounded corners, so it
            // sits flat on the dark background.
            it.cardElevation = 0f
            it.radius = 0f
        }

        title?.setTextColor(onBackground)
        content?.setTextColor(onBackground)
        // The separator is turned off and the top margin set to 0, so the footer joins the content
        // directly.
        footerView?.let {
            it.drawSeparator = false
            it.setMargins { topMargin = 0 }
        }
        callToAction?.let {
            // This overload gives the call-to-action a fixed literal text colour and a dark button
            // drawable, while the ConstraintLayout overload only recolours its text.
            it.setTextColor(Color.parseColor("#D6D6D6"))
            it.setBackgroundResource(R.drawable.stream_call_to_action_button_bg_dark)
        }

    }

    /**
     * Overload for ConstraintLayout containers: it changes only the background, with no elevation
     * or radius, and always recolours the non-null advertisementTitle.
     */
    fun invertStreamAd(cardView: ConstraintLayout,
                       advertisementTitle: TextView,
                       title: TextView?,
                       content: TextView?,
                       footerView: StreamFooterViewGroup?,
                       callToAction: TextView?) {

        val background = ContextCompat.getColor(cardView.context, R.color.colorDarkScreenBackground)
        val onBackground = ContextCompat.getColor(cardView.context, R.color.colorDarkScreenOnSurface)

        cardView.let {
            it.setBackgroundColor(background)
        }

        title?.setTextColor(onBackground)
        content?.setTextColor(onBackground)
        advertisementTitle.setTextColor(onBackground)
        footerView?.let {
            it.drawSeparator = false
            it.setMargins { topMargin = 0 }
        }
        callToAction?.let {
            it.setTextColor(onBackground)
        }

    }

    /**
     * Corner and size come from dimension resources, while Color.WHITE and the caller's colour are
     * passed through as the span's third and fourth arguments.
     */
    fun getAdChipBackground(context: Context, color: Int) : ChipTextSpan{
        return ChipTextSpan(
            context.resources.getDimension(R.dimen.stream_ad_disclaimer_corner),
            context.resources.getDimension(R.dimen.stream_ad_chip_size),
            Color.WHITE,
            color
        )
    }

    fun setChipOnText(background: ChipTextSpan, text:String) : CharSequence {
        val span = SpannableString(text)
        // The span covers 0 to length, so the whole text gets the chip, and EXCLUSIVE_EXCLUSIVE
        // keeps text inserted later at either edge outside it.
        span.setSpan(background, 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }
}
