/*
 * Binds one push topic row: the topic name in upper case and a switch for its subscription.
 * setData shows the name and asks the presenter for the current state, and setSwitchState is how
 * the switch is set from outside. Toggling the switch updates its accessibility description and
 * sends the new state to the presenter. setupStyle recolours the row only in dark mode, and
 * Factory inflates the row layout and passes that flag in.
 */
package com.obdaro.android.ui.subscription.view

import android.content.res.ColorStateList
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.viewmodel.SubscriptionPresenter
import com.google.android.material.materialswitch.MaterialSwitch
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R

import java.util.Locale

class ArticleSubscriptionViewHolder(
		itemView: View,
		private val darkMode: Boolean
) : PresentableViewHolder<SubscriptionPresenter.View, SubscriptionPresenter>(itemView),
		SubscriptionPresenter.View,
		MarginItemDecoration.Augmentor {

	/**
	 * Each view lookup throws at construction if the layout lacks the id or the type differs, so
	 * binding never runs against a partial row.
	 */
	private val topicNameView: TextView =
			(itemView.findViewById<View>(R.id.topic_name) as? TextView)
					?: throw IllegalStateException(
							"Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.topic_name)} and type TextView"
					)

	private val optTextView: TextView =
			(itemView.findViewById<View>(R.id.opt_text) as? TextView)
					?: throw IllegalStateException(
							"Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.opt_text)} and type TextView"
					)

	private val subscriptionSwitch: MaterialSwitch =
			(itemView.findViewById<View>(R.id.deally_bop) as? MaterialSwitch)
					?: throw IllegalStateException(
							"Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.deally_bop)} and type MaterialSwitch"
					)

	init {
		// This listener fires for any change to isChecked, including changes made through
		// setSwitchState, so programmatic updates also reach the presenter.
		subscriptionSwitch.setOnCheckedChangeListener { _, isChecked ->
			subscriptionSwitch.contentDescription = if (isChecked) {
				context.getString(R.string.cd_push_alerts_enabled)
			} else {
				context.getString(R.string.cd_push_alerts_disabled)
			}
			// presenter may be null before it is attached, in which case the toggle only updates
			// the description.
			presenter?.setDesiredSubscriptionState(context, isChecked)
		}
	}

	override fun setData(data: PushTopicData) {
		// Locale.ROOT keeps upper-casing independent of the device language; a null channelName
		// leaves the text null.
		topicNameView.text = data.channelName?.uppercase(Locale.ROOT)
		// The name is set here, but the switch is only updated when setSwitchState is called.
		presenter?.getSubscriptionState(context)
	}

	override fun setupStyle() {
		// In light mode the layout's own colours are kept untouched.
		if (!darkMode) return

		val darkBgColor = ContextCompat.getColor(context, R.color.colorDarkScreenBackground)
		val darkFgColor = ContextCompat.getColor(context, R.color.colorDarkScreenOnSurface)
		itemView.setBackgroundColor(darkBgColor)
		topicNameView.setTextColor(darkFgColor)
		optTextView.setTextColor(darkFgColor)
		// The thumb takes the background colour and the track the foreground colour, so the switch
		// contrasts with the dark row.
		subscriptionSwitch.thumbTintList = ColorStateList.valueOf(darkBgColor)
		subscriptionSwitch.trackTintList = ColorStateList.valueOf(darkFgColor)
	}

	override fun setSwitchState(enabled: Boolean) {
		subscriptionSwitch.isChecked = enabled
	}

	/**
	 * Zeroes the vertical margins so rows sit flush; the horizontal margins from the decoration
	 * are left as they are.
	 */
	override fun onAugmentMargins(outRect: Rect) {
		outRect.top = 0
		outRect.bottom = 0
	}

	/**
	 * The darkMode flag is fixed per factory, so every holder it creates shares the same styling
	 * mode.
	 */
	class Factory(private val darkMode: Boolean) : ViewHolderFactory<ArticleSubscriptionViewHolder> {
		override fun createViewHolder(parent: ViewGroup): ArticleSubscriptionViewHolder {
			// attachToRoot is false because the adapter attaches the view itself.
			val view = LayoutInflater.from(parent.context)
					.inflate(R.layout.view_article_subscription_viewholder, parent, false)
			return ArticleSubscriptionViewHolder(view, darkMode)
		}

		override fun getViewHolderType(): Class<ArticleSubscriptionViewHolder> =
				ArticleSubscriptionViewHolder::class.java
	}

}
