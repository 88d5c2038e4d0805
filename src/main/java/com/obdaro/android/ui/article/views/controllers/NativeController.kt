/*
 * Binds an article's byline and HTML body into child TextViews that are looked up once at
 * construction, and styles body links from the optional "HyperlinkStyleForNativeView" setting,
 * which is also read once at construction. Subclasses extend bind, unbind and setActive, and set
 * titles through the protected configureTitle overloads, because the base bind never touches the
 * title. Card mode toggles padding and a click listener on the root view. Font zoom adds a pixel
 * offset to text sizes captured from the layout. Media views are reported both to the MLN session
 * and to TrackEventUseCase.
 */
package com.obdaro.android.ui.article.views.controllers

import android.graphics.Color
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY

import com.obdaro.android.data.analytics.model.impl.ViewContentEventData
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.google.common.base.Optional
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.newssynergy.farm.R

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * A generic "controller" for managing the native view. We explicitly pass in a view to bind to.
 */
open class NativeController(protected val nativeView : View) {

	/**
	 * These run as property initializers, so a missing view, or one of the wrong type, makes
	 * construction throw an IllegalStateException that names the resource entry.
	 */
	protected val titleView = (nativeView.findViewById(R.id.title_view) as? TextView) ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.title_view)} and type TextView")
	protected val bylineView = (nativeView.findViewById(R.id.byline_view) as? TextView) ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.byline_view)} and type TextView")
	protected val nativeContentView = (nativeView.findViewById(R.id.native_view) as? TextView) ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.native_view)} and type TextView")
	protected val cardModePaddingView = (nativeView.findViewById(R.id.card_mode_padding) as? View) ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.card_mode_padding)} and type View")

	/**
	 * Captured once in pixels, so setFontZoom always offsets from the layout's size instead of
	 * compounding earlier zooms.
	 */
	private val baseTitleSize = titleView.textSize
	private val baseBylineSize = bylineView.textSize
	val baseNativeSize = nativeContentView.textSize

	protected var isCardMode = false
	var setting: SettingRetriever = AppStateManager.getAppData().settings
	/**
	 * Three states matter: null and an absent Optional both give primary-colored underlined links
	 * and the coloured byline, while a present value drives custom link styling and the two-line
	 * byline.
	 */
	private var hyperlinkStyleForNativeView: Optional<String>? = setting.getSettingForKey("HyperlinkStyleForNativeView")

	open fun bind(article: Article, subcategory: Subcategory) {
		configureByline(bylineView, article.getAuthor(), article.getPubEpoch())

		nativeContentView.bindOrHide(article.getNativeContent()) { nativeContentStr ->

			if (hyperlinkStyleForNativeView != null) {
				if (hyperlinkStyleForNativeView!!.isPresent()) {

					val setting = hyperlinkStyleForNativeView?.get()
					// For example, "(#FF0000,1)" becomes ["#FF0000", "1"], giving red
					// non-underlined links. "(#FF0000, 1)" yields " 1", which toIntOrNull rejects,
					// so underline falls back to 0.
					val substring = setting?.removeSurrounding("(", ")")?.split(",")

					var colorValue = substring?.getOrNull(0) ?: "#000000"
					var underlineValue = substring?.getOrNull(1)?.toIntOrNull() ?: 0

					val spannedText = Html.fromHtml(nativeContentStr)

					// Color.parseColor throws IllegalArgumentException for strings it cannot
					// parse, so a bad color falls back to the primary color.
					var startStyle = try {
						Color.parseColor(colorValue)
					} catch (ex: IllegalArgumentException) {
						ContextCompat.getColor(nativeView.context, R.color.colorPrimary)
					}

					// Only the value 1 swaps in CustomURLSpan, which drops the underline. Any
					// other value keeps the plain URLSpan underline and colors links through
					// setLinkTextColor.
					if (underlineValue == 1) {
						nativeContentView.setText(removeUnderlineFromLinks(spannedText, startStyle))
					} else {
						nativeContentView.setText(Html.fromHtml(nativeContentStr))
						nativeContentView.setLinkTextColor(startStyle)
					}

				} else {
					nativeContentView.setText(Html.fromHtml(nativeContentStr))
					nativeContentView.setLinkTextColor(ContextCompat.getColor(nativeView.context, R.color.colorPrimary))
				}
			} else {
				nativeContentView.setText(Html.fromHtml(nativeContentStr))
				nativeContentView.setLinkTextColor(ContextCompat.getColor(nativeView.context, R.color.colorPrimary))
			}

			// Without this movement method, URLSpans render but taps on them are not dispatched.
			nativeContentView.setMovementMethod(LinkMovementMethod.getInstance()) // makes the links clickable
		}
	}

	open fun unbind() {

	}

	open fun setActive(shouldBeActive : Boolean) {
		// base class does nothing on this event
	}

	open fun setCardMode(shouldBeCard : Boolean, footerListener : View.OnClickListener) {
		// Unchanged mode returns early, so a new footerListener passed while already in card mode
		// is not installed.
		if(shouldBeCard == isCardMode) return
		when(shouldBeCard) {
			true -> {
				cardModePaddingView.visibility = View.VISIBLE
				nativeView.setOnClickListener(footerListener)
			}
			false -> {
				cardModePaddingView.visibility = View.GONE
				nativeView.setOnClickListener(null)
			}
		}
		isCardMode = shouldBeCard
	}

	/**
	 * Adds the root view's top in its parent to the title's bottom in the root view. For example,
	 * 100 + 60 gives a peek of 160 px.
	 */
	val peekHeight
		get() = nativeView.top + titleView.bottom

	/**
	 * zoomSize is in pixels and may be negative. For example, a base size of 48 px with zoom 6
	 * gives 54 px.
	 */
	fun setFontZoom(zoomSize: Float) {
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitleSize + zoomSize)
		bylineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseBylineSize + zoomSize)
		nativeContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNativeSize + zoomSize)
	}

	protected fun recordMediaViewEvent(cat : Category, subcat : Subcategory, title : String, mediaUrl : String, type : MediaItem.MediaType) {
		val mlnSession = MLNSession.getExistingInstance(nativeView.context)
		mlnSession.recordEvent(
			mlnSession.eventFactory.createMediaViewEvent(
				cat.getName(),
				subcat.getName(),
				title,
				mediaUrl,
				type
			)
		)

		// track taps on video and audio media
		TrackEventUseCase().invoke(
			CustomEventDataMapper.mapMediaOpenEvent(
				mediaUrl,
				title,
				cat.getName(),
				subcat.getName(),
				ViewContentEventData.Type.fromMediaType(type)
			)
		)

	}

	protected fun configureTitle(titleView: TextView, title : String?) {
		titleView.bindOrHide(title) { title ->
			titleView.setText(title)
		}
	}

	/**
	 * SpannableStringBuilder.append mutates iconSpan, so reusing the same builder across binds
	 * accumulates earlier titles.
	 */
	protected fun configureTitle(titleView: TextView, iconSpan: SpannableStringBuilder, title : String?) {
		titleView.bindOrHide(title) { title ->
			titleView.setText(iconSpan.append(title))
		}
	}

	private fun configureByline(bylineView: TextView, author: String?, date: Long?) {
		val authorStr = author ?: ""
		var dateStr = ""
		// Null and 0 both mean no date. Otherwise the epoch milliseconds are formatted in the
		// device's default zone with a month-name pattern.
		if (date != null && date != 0L) {
			val dateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy 'at' h:mm a")
			dateStr = dateTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.systemDefault()))
		}
		if (authorStr.isEmpty() && dateStr.isEmpty()) {
			bylineView.visibility = View.GONE
		} else {
			var separator = ""
			if (authorStr.isNotEmpty() && dateStr.isNotEmpty()) {
				// The dot separator appears only when both author and date are present.
				separator = " ${nativeView.context.getString(R.string.dot_thing)} "
			}

			val color = ContextCompat.getColor(nativeView.context, R.color.colorPrimary)
			// Masks off alpha because the font color attribute takes RGB hex. For example,
			// 0xFF3366CC becomes "#3366CC".
			val colorHex = String.format("#%06X", 0xFFFFFF and color)
			var bold : Spanned? = null

			if (hyperlinkStyleForNativeView != null) {
				if (hyperlinkStyleForNativeView != null) {
					// A present setting renders the bold author with the date on the next line,
					// uncolored and without a separator.
					if (hyperlinkStyleForNativeView!!.isPresent()) {
						bold = HtmlCompat.fromHtml("<strong> " + authorStr + " </strong><br>" + dateStr, FROM_HTML_MODE_LEGACY)
					} else {
						bold = HtmlCompat.fromHtml("<font color=\"" + colorHex + "\"><strong> " + authorStr + " </strong> </font> <b> " + separator + " </b>" + dateStr, FROM_HTML_MODE_LEGACY)
					}
				}
			} else {
				bold = HtmlCompat.fromHtml("<font color=\"" + colorHex + "\"><strong> " + authorStr + " </strong> </font> <b> " + separator + " </b>" + dateStr, FROM_HTML_MODE_LEGACY)
			}
			bylineView.text = bold
		}
	}


	/**
	 * Copies the text into a SpannableString so its spans can be replaced. Each URLSpan is removed
	 * and re-added as a CustomURLSpan over the same range with the same URL.
	 */
	fun removeUnderlineFromLinks(text: Spanned, linkColor: Int): Spannable {
		val spannable: Spannable = SpannableString(text)
		val urlSpans = spannable.getSpans(0, text.length, URLSpan::class.java)

		for (span in urlSpans) {
			val start = spannable.getSpanStart(span)
			val end = spannable.getSpanEnd(span)
			spannable.removeSpan(span)
			val url = span.url
			spannable.setSpan(CustomURLSpan(url, linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		}

		return spannable
	}

	/**
	 * Keeps URLSpan's click behaviour and changes only how the link is drawn.
	 */
	class CustomURLSpan(url: String, private val color: Int) : URLSpan(url) {
		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			// Runs after super, which has already applied the paint's link color and underline, so
			// these values override them.
			ds.isUnderlineText = false
			ds.color = color
		}
	}

}
