/*
 * Binds a Nativo sponsored ad to a stream list item. The holder looks up its card views once, when
 * it is built, and implements the presenter's View interface. The presenter's calls fill it
 * through setContent, recolor it through setTint and launch the landing screen through
 * openLanding. A click anywhere on the item is forwarded to the presenter's openAd. The companion
 * factory inflates the layout and passes along the inverted flag, which restyles the card once in
 * init.
 */
package com.obdaro.android.ui.ads.views

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.obdaro.android.data.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.ui.ads.utils.CustomAdStyler
import com.obdaro.android.ui.ads.viewmodel.NativoStreamAdPresenter
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.components.utils.ChipTextSpan
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import net.nativo.sdk.ntvcore.NtvAdData

// Finds a child view of the expected type, failing with a readable message when it is missing or of another type
private inline fun <reified T : View> View.requireViewOfType(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

class NativoStreamAdViewHolder(itemView: View, invert: Boolean) : PresentableViewHolder<NativoStreamAdPresenter.View, NativoStreamAdPresenter>(itemView),
    NativoStreamAdPresenter.View, StreamTintHook.Tintable {

    // Views are resolved once here, and requireViewOfType throws if any id is missing or has
    // another type, so a layout mismatch fails when the holder is created rather than later during
    // a bind.
    private val cardView: CardView = itemView.requireViewOfType(R.id.root_card)
    private val imageView: ImageView = itemView.requireViewOfType(R.id.ad_content_image)
    private val disclaimerView: TextView = itemView.requireViewOfType(R.id.disclaimer)
    private val titleView: TextView = itemView.requireViewOfType(R.id.title)
    private val descriptionView: TextView = itemView.requireViewOfType(R.id.description)
    private val footer: StreamFooterViewGroup = itemView.requireViewOfType(R.id.stream_footer)

    // Kept as a field so that setTint can change its backgroundColor later; its first color is
    // read from the app theme tinter when the holder is constructed.
    private val disclaimerBackground: ChipTextSpan = CustomAdStyler.getAdChipBackground(context, AppStateManager.appThemeTinter.color)
    private val disclaimer: CharSequence = CustomAdStyler.setChipOnText(disclaimerBackground, context.getString(R.string.nativo_sponsored_content_banner))

    init {
        // presenter is nullable, so a click that arrives before a presenter is attached does
        // nothing.
        itemView.setOnClickListener { presenter?.openAd() }
        // Inversion is applied only here, so a holder keeps the style chosen by its factory for
        // its whole life.
        if(invert){
            CustomAdStyler.invertStreamAd(cardView, titleView, descriptionView, footer, null)
        }
    }

    override fun setTint(tint: Int) {
        disclaimerBackground.backgroundColor = tint
        // The TextView does not see a change made inside one of its spans until it redraws, so it
        // is invalidated explicitly.
        disclaimerView.invalidate()
        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setContent(title: String, description: String, imageUrl: String, sponsor: String) {
        // A fresh builder is used on each bind, adding a space after the prebuilt chip text.
        disclaimerView.text = SpannableStringBuilder().append(disclaimer).append(" ")
        titleView.text = title
        descriptionView.text = description
        footer.text = context.getString(R.string.nativo_author_string, sponsor)
        // fit() makes Picasso wait until the ImageView has a size, and centerCrop fills that size
        // without distortion.
        Picasso.get().load(imageUrl).fit().centerCrop().into(imageView)
    }

    override fun openLanding(ad: NtvAdData) {
        val intent = NativoLandingActivity.newIntent(context, ad)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun factory(inverted: Boolean): ViewHolderFactory<NativoStreamAdViewHolder> = object: ViewHolderFactory<NativoStreamAdViewHolder> {
            override fun createViewHolder(parent: ViewGroup): NativoStreamAdViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_nativo, parent, false)
                return NativoStreamAdViewHolder(view, inverted)
            }

            override fun getViewHolderType(): Class<NativoStreamAdViewHolder> {
                return NativoStreamAdViewHolder::class.java
            }
        }
    }

}
