/*
 * Shows one article inside a paged RecyclerView stream: a web view renders the article HTML, a
 * NativeController drives the native parts, a push-subscription topper sits above, and four ad
 * slots fill in below. bind stores the article and builds the topper. The paging layout manager
 * then drives onPageState, which switches card or footer mode; on Active it loads the content and
 * records the read. The web view reports back through the SignalReceiver callbacks, and
 * onReadySignal starts the ad requests, whose results pass through setAd into showAds.
 * setVisibility pauses and resumes media and ads, and unbind tears everything down so the holder
 * can be reused for another article.
 */
package com.obdaro.android.ui.article.views.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdResponse.Mixed
import com.obdaro.android.data.ads.mediation.AdResponse.WebAd
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter.StreamArticleData
import com.obdaro.android.ui.article.views.controllers.NativeController
import com.obdaro.android.ui.article.views.viewgroup.ArticleViewGroup
import com.obdaro.android.ui.components.views.PagingLayoutManager
import com.obdaro.android.ui.components.views.PagingLayoutManager.Companion.setPageController
import com.obdaro.android.ui.components.views.PagingLayoutManager.PageState
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ChannelType.TOPIC
import com.obdaro.mlndata.content.ChannelType.WEATHER
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.data.PushInfo
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.context
import kotlin.math.roundToInt
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class HybridArticleViewHolder(private val articleViewGroup: ArticleViewGroup, val controller: NativeController) : RecyclerView.ViewHolder(articleViewGroup),
					ArticleAdapter.HybridArticleAdapterViewHolder,
					PagingLayoutManager.PageController,
					SignalReceiver,
					Subscribable
{
	// Taken straight from the controller, so a null from it reaches PageController as null.
	override val peekHeight: Int?
		get() = controller.peekHeight

	private var articleData: StreamArticleData? = null
	// Set true only in doneLoading and reset in unbind; loadContent uses it to choose between
	// loading the HTML and just reactivating the web view.
	private var loadedContent = false
	// Millisecond timestamp from startLoading; -1 (set in init and doneLoading) means no load is
	// being timed.
	private var loadStart: Long = 0

	private var pushSubscription: Subscription? = null
	// Last value passed to setVisibility; push stream updates refresh the switch only while this
	// is true.
	private var isVisible = false
	// Last state applied by onPageState; null since construction or unbind, which onPageState
	// reports to the view group as didInit.
	private var pageState: PageState? = null

	// setAd fills a slot even with a null response (failed or not allowed), so non-null means
	// settled, not loaded; requestAd skips when all four are settled.
	private var foldAd: ArticleAdBit? = null
	private var footerAd: ArticleAdBit? = null
	private var taboolaAd: ArticleAdBit? = null
	private var bottomAd: ArticleAdBit? = null

	// Scrolls the parent RecyclerView back to this item; it is handed to the controller with card
	// mode, and does nothing if the item is not attached to a RecyclerView.
	private val pageUpListener: View.OnClickListener = View.OnClickListener {
		val parent = itemView.parent
		val rv =
			if (parent is RecyclerView) {
				parent
			} else {
				null
			}
		rv?.smoothScrollToPosition(adapterPosition)
	}

	init
	{
		// Registering here is what makes the paging layout manager call onPageState; the chrome
		// client is null unless the host is an ArticleStreamActivity.
		setPageController(itemView, this)
		articleViewGroup.setupWebView(this, ( context as? ArticleStreamActivity )?.chromeClient)
		setFontSize(fontSizeIndex)

		// The view group reports card progress only to a controller that implements the nested
		// CardProgressListener.
		if (controller is CardProgressListener)
		{
			articleViewGroup.cardProgressListener = controller
		}

		loadStart = -1
	}

	// Font size is re-read because preferences may have changed while the holder sat idle; content
	// is not loaded here but waits for the Active page state.
	override fun bind(data: StreamArticleData)
	{
		articleData = data
		setFontSize(fontSizeIndex)
		controller.bind(data.article, data.subcategory)
		configureTopper(data.article.pushInfo)
	}

	// On hide the controller is deactivated before the web view and ads pause; on show the ads
	// resume first and the controller and web view last.
	override fun setVisibility(isVisible: Boolean)
	{
		this.isVisible = isVisible
		if (!isVisible) {
			controller.setActive(false)
			articleViewGroup.pause()
			foldAd?.response?.onPause()
			footerAd?.response?.onPause()
			taboolaAd?.response?.onPause()
			bottomAd?.response?.onPause()
		} else {
			setFontSize(fontSizeIndex)
			foldAd?.response?.onResume()
			footerAd?.response?.onResume()
			taboolaAd?.response?.onResume()
			bottomAd?.response?.onResume()
			controller.setActive(true)
			articleViewGroup.resume()
		}
	}

	// Clearing pageState makes the next onPageState count as the first one, and scrolling down is
	// blocked again until the next doneLoading. Both subscriptions are cancelled so late ad or
	// push results cannot reach a holder already rebound to another article.
	override fun unbind()
	{
		pageState = null
		controller.unbind()
		articleViewGroup.stopMedia()
		articleViewGroup.unload()
		shouldPreventScrollingDown = true
		loadedContent = false
		articleData = null

		adSubscription?.unsubscribe()
		adSubscription = null
		pushSubscription?.unsubscribe()
		pushSubscription = null
		foldAd?.response?.onDestroy()
		footerAd?.response?.onDestroy()
		taboolaAd?.response?.onDestroy()
		bottomAd?.response?.onDestroy()
		foldAd = null
		footerAd = null
		taboolaAd = null
		bottomAd = null
	}

	// True from construction and after unbind; only doneLoading sets it false.
	override
	var shouldPreventScrollingDown: Boolean = true

	// A null signal is ignored; otherwise the event is stamped with the session clock's current
	// instant.
	override fun onAppEventSignal(signal: AppEventSignal?)
	{
		signal?.let {
			val mlnSession = MLNSession.getExistingInstance(context)
			mlnSession.recordEvent(GenericRecordableEvent.create(
				mlnSession.clock.instant(),
				it.eventCategory,
				it.eventAction,
				it.eventLabel
			))
		}
	}

	override fun onNavigationSignal(signal: NavigationSignal) {
		val intent = signal.getIntent(context)
		context.startActivity(intent)
	}

	// Ignored when nothing is bound; the intent receives the current article as a one-element
	// list.
	override fun onOpenSignal(signal: OpenSignal?)
	{
		val article = articleData?.article
		val subcategory = articleData?.subcategory
		if (article != null && subcategory != null)
		{
			val articles = ArrayList<Article>()
			articles.add(article)
			val intent = signal!!.getIntent(context, subcategory, article, ImmutableList.copyOf<Article>(articles))
			signal.handleIntent(context, intent.get())
		}
	}

	override fun onHeightChangeSignal(height: Float)
	{
		articleViewGroup.resizeWebView(height)
	}

	// Besides logging elapsed time, this starts the ad requests; markArticleRead also calls it
	// when the paywall check is not true.
	override fun onReadySignal()
	{
		itemLoaded("WebView loaded")
		articleData?.let { requestAd(context, it.article, it.subcategory) }
	}

	// A repeated identical state returns early, so the Active branch runs again only after some
	// other state came between. Example: Transitioning with current 30 and total 120 gives percent
	// 0.25; any other state gives null.
	override fun onPageState(state: PageState, animate: Boolean)
	{
		val didInit = pageState == null
		if (state == pageState) return

		pageState = state
		val toFooter = state ==
			PageState.Footer ||
			( state as? PageState.Transitioning )?.toFooter == true
		val percent: Float? =
			if (state is PageState.Transitioning) {
				state.current.toFloat() / state.total
			} else {
				null
			}

		controller.setCardMode(toFooter, pageUpListener)
		articleViewGroup.setCardMode(toFooter, animate, percent, didInit)

		if (state == PageState.Active)
		{
			controller.setActive(true)
			loadContent()
			markArticleAsRead()
		}
	}

	// Example: a WEATHER channel while weather alerts are disabled gives false even if the device
	// and app support push; a null pushInfo or the main topic also gives false.
	private fun canPush(pushInfo: PushInfo?): Boolean
	{
		val pushModule = ModuleManager.pushModule
		return pushModule.doesDeviceSupportPush() && pushModule.doesAppSupportPush() &&
		pushInfo != null && !PushManager.isMainTopic(pushInfo.channelId) &&
		! (pushInfo.channelType == WEATHER && !ModuleManager.weatherModule.isWeatherAlertsEnabled)
	}

	// Only TOPIC and WEATHER channels with a non-null id can be tracked; every other type gives
	// false.
	private fun isTracking(pushInfo: PushInfo): Boolean =
		when (pushInfo.channelType) {
			TOPIC -> pushInfo.channelId?.let { isTrackingTopic(it) } ?: false
			WEATHER -> pushInfo.channelId?.let { isTrackingWeatherChannel(it) } ?: false
			else -> false
		}

	private fun showSubscriptionTopper(shouldShow: Boolean)
	{
		val i = if (shouldShow) View.VISIBLE else View.GONE
		articleViewGroup.subscriptionTopper.visibility = i
	}

	// The previous push subscription is cancelled on every call, so rebinding does not leave an
	// old listener refreshing the switch.
	private fun configureTopper(pushInfo: PushInfo?)
	{
		val shouldShow = pushInfo != null &&
						 canPush(pushInfo) &&
						 isTracking(pushInfo)

		articleViewGroup.showTopper(shouldShow)
		showSubscriptionTopper(shouldShow)

		pushSubscription?.unsubscribe()

		if (shouldShow)
		{
			var topicName: String? = null
			val id = pushInfo!!.channelId
			val type = pushInfo.channelType

			// If neither channel lookup applies, the reason is logged and the topic name is left
			// blank.
			if (id != null && type == WEATHER && isTrackingWeatherChannel(id))
			{
				topicName = getWeatherChannel(id)?.channel?.name
			}
			else if (type == TOPIC && isTrackingTopic(id!!))
			{
				topicName = getTopicChannel(id)?.channel?.name
			}
			else
			{
				Timber.i("Got a damn topic i cant name (id,type):("+id+","+ type!!.name+")")
				topicName = ""
			}

			articleViewGroup.topicNameView.text = topicName

			setSwitchStatus(pushInfo)
			// After subscribing or unsubscribing, the switch is re-read from the stored
			// subscription state instead of trusting isChecked.
			articleViewGroup.subscriptionSwitch.setOnCheckedChangeListener { _, isChecked ->
				if (type == WEATHER)
				{
					if (isChecked)
					{
						subscribeToWeatherChannel(context, id!!)
					}
					else
					{
						unsubscribeFromWeatherChannel(context, id!!)
					}
				}
				else if (type == TOPIC)
				{
					if (isChecked)
					{
						subscribeToTopic(context, id!!)
					}
					else
					{
						unsubscribeFromTopic(context, id!!)
					}
				}

				setSwitchStatus(pushInfo)
			}

			// Updates are moved to the main thread; the switch refreshes only for REQUESTING
			// results while the holder is visible.
			pushSubscription = pushStreamObservable
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe{ updateResult ->
						if (isVisible && updateResult.state == PushManager.UpdateResult.State.REQUESTING)
						{
							setSwitchStatus(pushInfo)
						}
					}
		}
	}

	// A null pushInfo hides the whole topper. The switch is checked only when the channel is
	// tracked and the user is subscribed; every other case unchecks it.
	private fun setSwitchStatus(pushInfo: PushInfo?)
	{
		if (pushInfo == null)
		{
			Timber.d(articleData?.article?.title.toString() + " unable to setSwitchStatus with no pushInfo. Hiding it")
			showSubscriptionTopper(false)
			return
		}
		val id = pushInfo.channelId
		val type = pushInfo.channelType

		val isTracking =
			if (type == TOPIC && isTrackingTopic(id!!)) {
				isSubscribedToTopic(context, id)
			} else if (type == WEATHER && isTrackingWeatherChannel(id!!)) {
				isSubscribedToWeatherChannel(context, id)
			} else {
				false
			}

		articleViewGroup.subscriptionSwitch.isChecked = isTracking
	}

	// Example: scaledDensity 2.0, index 3 and controller.baseNativeSize 32 give fontSize 6 and
	// baseNativeSize 16, so the controller zoom is 12 and the view font size is 22.
	fun setFontSize(sizeIndex: Int? = null)
	{
		val index = sizeIndex ?: Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(context))
		val baseSize = context.resources.displayMetrics.scaledDensity
		val fontSize = 2 * index
		val baseNativeSize = (controller.baseNativeSize / baseSize).roundToInt()

		controller.setFontZoom(fontSize * baseSize)
		articleViewGroup.setFontSize(baseNativeSize + fontSize)
	}

	// Holds the ad requests from the latest requestAd; cleared before a new batch starts and
	// cancelled in unbind.
	private var adSubscription : CompositeSubscription? = null

	// Needs both a bound article and an ArticleStreamActivity host; otherwise it only logs which
	// one is missing.
	private fun markArticleAsRead()
	{
		val current = articleData?.article
		val architectureActivity = context as? ArticleStreamActivity

		if (current != null && architectureActivity != null)
		{
			markArticleRead(current, architectureActivity)
			return
		}

		val reason = when {
			current == null -> "Content has not yet been resolved"
			architectureActivity == null -> "ViewHolder is not hosted by an ArticleStreamActivity"
			else -> null
		}

		reason?.let {
			Timber.i("Skipping article metrics: %s (%s)", it, articleData?.article?.title)
		}
	}

	// A null paywall result counts as not ready, and that path calls onReadySignal and so requests
	// ads. The metric fires only when a subcategory is bound, with its parent passed alongside it.
	private fun markArticleRead(currentArticle: Article, activity: ArticleStreamActivity)
	{
		Timber.i("Marking article read: %s", currentArticle.title)

		val readyToRead = activity.checkPaywall(currentArticle.guid) ?: false

		if (!readyToRead)
		{
			onReadySignal()
		}

		Timber.i("Marking article read: $readyToRead")
		articleData?.subcategory?.let {
			activity.fireArticleMetric(it.parent, it, currentArticle)
		}
	}

	data class ArticleAdBit(val response: WebAd?, val placementId: PlacementId)

	// The log label depends only on whether a response is present. An unlisted placement is not
	// stored, but showAds still runs.
	fun setAd(ad: ArticleAdBit)
	{
		val loaded =
			if (ad.response != null) {
				 "(loaded)"
			} else "(failed)"

		val id = ad.placementId
		when (id) {
			PlacementId.FOLD -> {
				itemLoaded("Fold${loaded}")
				foldAd = ad
			}
			PlacementId.FOOTER -> {
				itemLoaded("Footer${loaded}")
				footerAd = ad
			}
			PlacementId.RELATED -> {
				itemLoaded("Related${loaded}")
				taboolaAd = ad
			}
			PlacementId.BOTTOM -> {
				itemLoaded("Bottom${loaded}")
				bottomAd = ad
			}
			else -> {}
		}

		showAds()
	}

	// Slots are filled in the fixed order fold, footer, related, bottom, and the first unsettled
	// slot stops the rest. Each setAd reruns this from the top, so earlier slots are set again. A
	// response of the wrong subtype is passed as null, and the related slot throws
	// IllegalStateException when no article is bound.
	private fun showAds()
	{
		foldAd?.apply {
			articleViewGroup.setFoldAd(response as? Mixed)
		} ?: return
		footerAd?.apply {
			articleViewGroup.setFooterAd(response as? Mixed)
		} ?: return
		taboolaAd?.apply {
			val related = checkNotNull(articleData) { "Trying to set related data but dont have any article data." }
			articleViewGroup.showNext(related.isLastArticle.not())
			articleViewGroup.setRelated(
				response as? AdResponse.Related,
				related.relatedData,
				related.subcategory
			)
		} ?: return
		bottomAd?.apply {
			articleViewGroup.setBottomAd(response as? Mixed)
		} ?: return
	}

	// The width is the screen width minus dp(context, 32), with height 0. The same targeting,
	// carrying the article link and guid, is shared by all four requests.
	private fun requestAd(context: Context, article: Article, subcategory: Subcategory)
	{
		if (foldAd != null && footerAd != null && taboolaAd != null && bottomAd != null)
		{
			// we've already initialized this ViewHolder.
			return
		}

		val detectedLocation = AppStateManager.getDetectedLocation()
		val adWidth = context.resources.displayMetrics.widthPixels - dp(context, 32)

		val targeting = AdTargeting
						.fromSubcategory(subcategory, detectedLocation)
						.copy(contentUrl = article.link, contentId = article.guid)
						.copy(size = AdTargeting.Size(adWidth, 0))

		// Clearing the previous batch stops its responses from landing in slots alongside the new
		// batch.
		adSubscription?.clear()
		val subscription = CompositeSubscription()
		val manager = ModuleManager.adModule.manager

		// fold ad
		if( ! article.allowFoldAd) {
			setAd(ArticleAdBit(null, PlacementId.FOLD))
		}
		else {
			// A failed request or a response that is not a WebAd goes to the error branch, which
			// settles the slot with a null response so showAds can move past it.
			manager.createFoldMediator(ContextId.ARTICLE, targeting)
							.request(context)
							.toSingle()
							.map { ArticleAdBit(it as WebAd, PlacementId.FOLD) }
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
								{ setAd(it) },
								{ setAd(ArticleAdBit(null, PlacementId.FOLD)) }
							)
							.addTo(subscription)
		}

		// footer ad
		if( ! article.allowFooterAd) {
			setAd(ArticleAdBit(null, PlacementId.FOOTER))
		}
		else {
			manager.createFooterMediator(ContextId.ARTICLE, targeting)
					.request(context)
					.toSingle()
					.map { ArticleAdBit(it as WebAd, PlacementId.FOOTER) }
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
						{ setAd(it) },
						{ setAd(ArticleAdBit(null, PlacementId.FOOTER)) }
					)
					.addTo(subscription)
		}

		// taboola ad
		manager.createRelatedMediator(ContextId.ARTICLE, targeting)
				.request(context)
				.toSingle()
				.map { ArticleAdBit(it as WebAd, PlacementId.RELATED) }
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					{ setAd(it) },
					{ setAd(ArticleAdBit(null, PlacementId.RELATED)) }
				)
				.addTo(subscription)

		// bottom ad
		manager.createBottomMediator(ContextId.ARTICLE, targeting)
				.request(context)
				.toSingle()
				.map { ArticleAdBit(it as WebAd, PlacementId.BOTTOM) }
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					{ setAd(it) },
					{ setAd(ArticleAdBit(null, PlacementId.BOTTOM)) }
				)
				.addTo(subscription)

		adSubscription = subscription
	}

	private val fontSizeIndex: Int
		get() = Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(context))

	// Until doneLoading sets loadedContent, each Active state starts the load again; afterwards
	// the web view is only reactivated.
	private fun loadContent()
	{
		if (!loadedContent)
		{
			articleData?.let {
				startLoading()
				articleViewGroup.startLoading()
				articleViewGroup.loadWebContent(
					AppStateManager.getArticleTemplate(),
					it.article.htmlContent,
					it.subcategory
				)
			}
		}
		else
		{
			articleViewGroup.setActive()
		}
	}

	private fun startLoading()
	{
		Timber.d("Article started loading.")
		loadStart = System.currentTimeMillis()
	}

	// Marks the content loaded, lets the stream scroll down past this item, and stops timing.
	fun doneLoading()
	{
		Timber.d("Article finished loading after " + (System.currentTimeMillis() - loadStart) + ".")
		loadedContent = true
		shouldPreventScrollingDown = false
		loadStart = -1
	}

	// Logs the time since loadStart for the named item.
	private fun itemLoaded(item: String)
	{
		Timber.d(item + " after " + (System.currentTimeMillis() - loadStart) + ".")
	}

	// Implemented by controllers that want the card progress reported by the article view group.
	interface CardProgressListener {
		fun onCardProgress(percentCard: Float)
	}
}
