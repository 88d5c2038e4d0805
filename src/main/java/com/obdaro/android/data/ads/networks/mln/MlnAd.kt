/*
 * Models one ad network's ads as a sealed hierarchy of four variants, each fixing its ad type
 * through the private base constructor. Every variant hands impression and click reporting to its
 * tracker. A click is reported first, and then the URL is opened in the first activity the package
 * manager resolves for a view intent. Banner falls back to a caller-supplied URL when it has no
 * click URL of its own.
 */
package com.obdaro.android.data.ads.networks.mln

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

sealed class MlnAd private constructor(
	val type: MlnAdType
) {
	abstract val id: String
	protected abstract val tracker: MlnAdTracker

	/**
	 * Joins the type's id and the ad's id into one slash-separated label for logging.
	 */
	val debugId: String
		get() = "Mln/${type.id}/$id"

	fun onImpression() {
		tracker.sendImpression()
	}

	/**
	 * The click is tracked even when launchUrl is null or no activity resolves; only the launch is
	 * skipped in those cases.
	 */
	protected fun onInteraction(context: Context, launchUrl: String?) {
		tracker.sendClick()
		if (launchUrl != null) {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl))
			val activities = context.packageManager.queryIntentActivities(intent, 0)
			activities.getOrNull(0)
				?.let {
					// Pinning the intent to the first resolved activity bypasses the chooser; an
					// empty list logs a debug line instead.
					intent.setClassName(it.activityInfo.packageName, it.activityInfo.name)
					Timber.d("Launching MlnAd Interaction for url %s", launchUrl)
					context.startActivity(intent)
				} ?: Timber.d("Unable to find activity that handles web view intents")
		} else Timber.d("Ignoring interaction for null url")
	}

	data class Banner(
		override val id: String,
		override val tracker: MlnAdTracker,
		private val clickUrl: String?,
		val htmlContent: String,
		private val isFront: Boolean
	) : MlnAd(if (isFront) MlnAdType.MOBILE_FRONT_BANNER else MlnAdType.RETINA_BANNER) {
		fun onClick(context: Context, interactionUrl: String) {
			// interactionUrl is used only when clickUrl is null.
			onInteraction(context, clickUrl ?: interactionUrl)
		}
	}

	data class Box(
		override val id: String,
		override val tracker: MlnAdTracker,
		private val clickUrl: String,
		val imageUrl: String
	) : MlnAd(MlnAdType.MOBILE_FRONT_BOX) {
		fun onClick(context: Context) {
			onInteraction(context, clickUrl)
		}
	}

	data class Feed(
		override val id: String,
		override val tracker: MlnAdTracker,
		private val clickUrl: String,
		val title: String,
		val content: String,
		val imageUrl: String
	) : MlnAd(MlnAdType.FEED) {
		fun onClick(context: Context) {
			onInteraction(context, clickUrl)
		}
	}

	data class Open(
		override val id: String,
		override val tracker: MlnAdTracker,
		private val clickUrl: String,
		val callToAction: String,
		val imageUrl: String
	) : MlnAd(MlnAdType.MOBILE_OPEN) {
		fun onClick(context: Context) {
			onInteraction(context, clickUrl)
		}
	}
}
