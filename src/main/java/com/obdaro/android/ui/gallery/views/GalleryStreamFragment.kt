/*
 * Shows the images of a category's articles as a vertical RecyclerView stream: a header cell per
 * article, then its image cells, with an optional push-subscription cell on top and ads injected
 * between cells. newInstance stores the gallery URI and subcategory flag in the arguments,
 * onCreate reads them, and setupRefreshableView builds decorations, the adapter, the scroll
 * listener and the ad mediator and placer, which updateRefreshableData later relies on. Each data
 * update rotates the articles so the selected one comes first, builds the cells and hands them to
 * the adapter; only the first update scrolls to the clicked image and logs screen events. The
 * share menu item follows the shareVisible flag, which the scroll listener and the first load both
 * update.
 */
package com.obdaro.android.ui.gallery.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.ads.utils.AdPlacer
import com.obdaro.android.ui.ads.utils.ViewStateInjector
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.error.EmptiableListContainer
import com.obdaro.android.ui.gallery.data.GalleryHeaderCellData
import com.obdaro.android.ui.gallery.data.GalleryImageData
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.utils.DividerDecoration
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.fragments.RefreshableSubcategoryBaseFragment
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.kotlin.extensions.adapterItemCount
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R
import kotlin.properties.Delegates

class GalleryStreamFragment : RefreshableSubcategoryBaseFragment() {

    /**
     * Rebuilds the options menu only when the value actually changes; if the fragment has no
     * context, or it is not an Activity, nothing is invalidated.
     */
    private var shareVisible: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            context.run {
                if (this is Activity) {
                    this.invalidateOptionsMenu()
                }
            }
        }
    }

    /**
     * Added to the view lifecycle in onActivityCreated and removed in onDestroyView;
     * updateRefreshableData uses it to put ads into the stream.
     */
    private val viewStateInjector = ViewStateInjector()
    /**
     * uri is set in onCreate, while streamAdapter and adMediator are set in setupRefreshableView,
     * so updateRefreshableData must not run before both.
     */
    private lateinit var uri: MlnUri
    private lateinit var streamAdapter: StreamDataListAdapter
    private lateinit var adMediator: AdMediator<AdResponse.Stream>
    /**
     * Stays null when the in-stream placement is not a Stream config; no ads are injected in that
     * case.
     */
    private var adPlacer: AdPlacer? = null
    /**
     * Reset in onCreate and cleared by the first updateRefreshableData, so scrolling to the
     * clicked item and logging happen once per fragment creation.
     */
    private var firstContentLoad = true
    /**
     * When true, or when the URI has no article filter, the whole category is rendered; otherwise
     * only the articles matching the filter.
     */
    private var openSubcat = true

    internal fun setShowShare(show: Boolean) {
        shareVisible = show
    }

    /**
     * Shares whatever is in the first visible cell; nothing happens when the adapter is empty, the
     * cell data is not Shareable or has no share data, or the context is gone.
     */
    fun launchShareNavigation() {
        refreshableView.adapter?.let { adapter ->
            if (adapter.itemCount > 0) {
                // Relies on the LinearLayoutManager set in setupRefreshableView.
                val layManager = refreshableView.layoutManager as LinearLayoutManager

                val firstVisPos = layManager.findFirstVisibleItemPosition()
                val streamAdapter = refreshableView.adapter as StreamAdapter
                val curData = streamAdapter.getCell(firstVisPos).data
                val shareData = (curData as? Shareable)?.shareData

                val ctx = context
                if (shareData != null && ctx != null) {
                    startActivity(MlnUriIntents.shareIntent(ctx, shareData))
                }
            }

        }
    }

    /*
    Whether the share button should be shown for the current item in the adapter
     */
    fun showShare() = shareVisible

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.image_gallery_menu, menu)
        // Tints every menu icon white.
        AppThemeTinter.colorizeMenu(menu, Color.WHITE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> launchShareNavigation()
            android.R.id.home -> {
                // close gallery
                activity?.finish()
            }
        }
        // The superclass result is returned for both handled and unhandled items.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        val ctx = activity
        // The action bar is shown on every resume, only when hosted by an AppCompatActivity.
        if (ctx is AppCompatActivity) {
            ctx.supportActionBar?.show()
        }
        super.onResume()
    }

    // read the gallery URI and the subcategory flag from the arguments
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Menu callbacks only happen when hosted by ViewCategoryActivity, since the options menu
        // is requested only there.
        if (activity is ViewCategoryActivity) {
            setHasOptionsMenu(true)
        }
        firstContentLoad = true
        // Missing arguments or a URI of another type fail immediately, so later code can use uri
        // without checks.
        uri = arguments?.getSerializable(EXTRA_URI) as? MlnUri ?: throw java.lang.IllegalStateException("Must specify URI for gallery stream fragment")
        openSubcat = arguments?.getBoolean(EXTRA_FOR_SUBCAT) ?: true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing listeners and the observer keeps a recreated view from stacking a second scroll
        // listener and a second ad observer.
        refreshableView?.clearOnScrollListeners()
        viewLifecycleOwner.lifecycle.removeObserver(viewStateInjector)
    }

    override fun getLoggingTag(): String {
        return TAG
    }

    /**
     * Falls back to UNKNOWN when there is no subcategory.
     */
    override fun getSubcatType() = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN
    override fun getRefreshableViewLayoutId(): Int {
        return R.layout.fragment_gallery_stream
    }

    /**
     * Adds a margin decoration built from zero and the outer/inner padding dimensions, then a
     * divider decoration in the dark screen background color.
     */
    override fun setupRefreshableView(view: RecyclerView) {
        resources.apply {
            val innerPadding = getDimension(R.dimen.stream_inner_padding)
            val outerPadding = getDimension(R.dimen.stream_outer_padding)
            view.addItemDecoration(MarginItemDecoration(
                    MarginItemDecoration.Spec.newSpec(0.0f),
                    MarginItemDecoration.Spec.newSpec(outerPadding).withMid(innerPadding)
            ))
            // divider
            val inset = getDimension(R.dimen.gallery_divider_inset).toInt()
            val height = getDimension(R.dimen.stream_divider_height).toInt()
            val dividerColor = requireContext().let {
                ContextCompat.getColor(it, R.color.colorDarkScreenBackground)
            }
            view.addItemDecoration(DividerDecoration(ColorDrawable(dividerColor), height, inset))
        }

        // Enables subscription, image, header and ad cells, the kinds of data that
        // updateRefreshableData and the ad injector put into the list.
        val streamElements = StreamExtensionBuilder().subscriptionCell(true).imageCell().headerCell().streamAds(true).createExtensions()
        streamAdapter = StreamDataListAdapter(streamElements).apply {
            // The tint color is read once, when the view is set up.
            addHook(StreamTintHook(AppStateManager.appThemeTinter.color))
        }

        view.isNestedScrollingEnabled = false
        view.adapter = streamAdapter
        view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // page update
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Only when scrolling stops, the share button follows the first visible cell;
            // positions outside 0 until the item count, such as -1 when nothing is visible, are
            // skipped.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastPos = GalleryStreamFragment@ (view.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (0 <= lastPos && lastPos < view.adapterItemCount) {
                        val streamAdapter = GalleryStreamFragment@ refreshableView.adapter as StreamAdapter
                        val curData = streamAdapter.getCell(lastPos).data
                        val shareData = (curData as? Shareable)?.shareData
                        GalleryStreamFragment@ setShowShare(shareData != null)
                    }
                }
            }
        })
        // ads
        val adModule = ModuleManager.getAdModule()
        // The mediator targets the current subcategory and the detected location in the CATEGORY
        // context.
        this.adMediator = adModule.manager.createStreamMediator(ContextId.CATEGORY, AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation()));
        val placementConfig = adModule.config.getPlacement(ContextId.CATEGORY, PlacementId.IN_STREAM) as? PlacementConfig.Stream
        // Ads start at firstPlacement and keep at least minimumSpacing cells between them.
        this.adPlacer = placementConfig?.let { AdPlacer(it.firstPlacement, it.minimumSpacing) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewLifecycleOwner.lifecycle.addObserver(viewStateInjector)
    }

    /**
     * Example of the rotation: articles [A, B, C, D] with the filter matching C (index 2) give [C,
     * D, A, B]; without a filter or a match startIdx is 0 and the order is unchanged.
     */
    @Suppress("ReplaceGetOrSet")
    override fun updateRefreshableData(dataList: List<Article>) {
        // need to shift list so item being opened is first
        val newList = mutableListOf<Article>()
        // find given position of base article
        val startIdx = uri.articleFilter?.let {
            dataList.withIndex().find { (_, article) -> it.call(article) }?.index
        } ?: 0
        //  add articles
        for (i in startIdx until dataList.size)
            newList.add(dataList[i])
        for (i in 0 until startIdx)
            newList.add(dataList[i])

        val galleryCellData: MutableList<StreamData>
        // if config spec'd, offer just gallery for the selected article; oterwise render whole category
        if (uri.articleFilter == null || openSubcat) {
            galleryCellData = newList.filterNotNull()
                .mapIndexed { idx, article ->
                    val shareData= Articles.getShareData(article)
                    (article.getMedia(MediaItem.MediaType.IMAGE)).map {
                        // Every image cell carries its article's content URI, share data and
                        // author, which is what the share lookups read later.
                        GalleryImageData.newInstance(it.getEntry(), article.clickAction.contentUri, shareData, article.author)
                    }
                        .toMutableList<StreamData>()
                        .apply { add(0, GalleryHeaderCellData.newInstance(article, size, idx != 0)) }
                }
                .flatten()
                .toMutableList()
        } else {
            galleryCellData = newList.filterNotNull()
                .filter { uri.articleFilter!!.call(it) }
                .flatMap { article ->
                    val shareData= Articles.getShareData(article)
                    (article.getMedia(MediaItem.MediaType.IMAGE)).map {
                        GalleryImageData.newInstance(it.getEntry(), article.clickAction.contentUri, shareData, article.author)
                    }.toMutableList<StreamData>()
                    .apply { add(0, GalleryHeaderCellData.newInstance(article, size, false)) }
                }.toMutableList()
        }

        // In the whole-category branch each non-null article yields at least its header, so the
        // list is empty there only if every article is null; in the filtered branch it is empty
        // when no article matches.
        if (galleryCellData.isEmpty() && newList.isNotEmpty()) {
            setError(EmptiableListContainer.ErrorType.CONTENT, true)
        } else {
            // handle push subscription at header
            val localSubcategory = subcategory
            val manager = ModuleManager.getPushModule()
            val topicManager = manager.pushManager.topicManager
            val channelId = localSubcategory.pushInfo?.channelId

            // The subscription cell goes in at index 0 only when app and device support push and
            // the topic manager tracks the subcategory's channel; it shifts every later index by
            // one, and the default target 0 then points at it.
            if (manager.doesAppSupportPush() && manager.doesDeviceSupportPush() && channelId != null && topicManager.isTrackingChannel(channelId)) {
                val topicChannel = topicManager.getSubscription(channelId)?.channel as TopicChannel?
                topicChannel?.apply {
                    galleryCellData.add(0, PushTopicData.newInstance(this))
                }
            }
        }

        // The whole list is replaced and fully rebound, with no item-level diffing.
        streamAdapter.setData(galleryCellData)
        streamAdapter.notifyDataSetChanged()

        adPlacer?.let {
            // Ads are injected only when a placement config was found in setupRefreshableView.
            viewStateInjector.inject(adMediator, refreshableView, it)
        }

        // if first time loading, should open clicked item
        if (firstContentLoad) {
            firstContentLoad = false
            // what was clicked
            val filteredArticle = uri.articleFilter?.let {
                dataList.firstOrNull { article -> it.call(article) }
            }
            val clickedItem = filteredArticle?.let {
                uri.mediaFilter?.getMedia(it)?.firstOrNull()?.entry
            }

            // Stays null when no article matches the filter, so no scroll happens and share
            // visibility is taken from index 0.
            var targetHolder: Int? = null
            if(filteredArticle != null) {
                if(clickedItem != null) {
                    // find matching gallery content item:
                    targetHolder = galleryCellData.withIndex().dropWhile {
                        // 1. skip everything before the header of the article
                        val data = it.value
                        // Example: for [header C, image c1, image c2, header D, image d1] and
                        // clicked c2, the drop stops at header C, the take stops at header D, and
                        // the find returns index 2.
                        when(data) {
                            is GalleryHeaderCellData -> {data.guid != filteredArticle.guid}
                            else -> {
                                true
                            }
                        }
                    }.takeWhile {
                        // 2. keep the header and the content images directly after it
                        val data = it.value
                        when(data) {
                            is GalleryHeaderCellData -> {data.guid == filteredArticle.guid}
                            else -> {
                                true
                            }
                        }
                    }.find {
                        // 3. find image
                        val data = it.value
                        when(data) {
                            is GalleryImageData -> {data.url == clickedItem.url}
                            else -> {
                                false
                            }
                        }
                    }?.index
                }
                if (targetHolder == null) {
                    // either no clickable item or the matching item for the clickable could not be found given the config.
                    // if there is a clickable item (article), valid, default to header of article.
                    targetHolder = 0
                }
            }

            // log interaction
            MLNSession.getExistingInstance(requireContext()).apply {
                // Logged with the article title, or the clicked image URL when there is no title.
                recordEvent(eventFactory.createImageScreenEvent(category, subcategory, filteredArticle?.title ?: clickedItem?.url))
            }
            TrackEventUseCase().run {
                invoke(CustomEventDataMapper.mapImageViewerScreenViewEvent(category.name, subcategory.name))
            }
            // scroll
            targetHolder?.apply {
                refreshableView.scrollToPosition(this)
            }
            // show or hide share page
            if (galleryCellData.isNotEmpty() && galleryCellData[targetHolder ?: 0] is GalleryHeaderCellData) {
                val curData = galleryCellData[targetHolder ?: 0] as GalleryHeaderCellData?
                setShowShare(curData?.share != null)
            } else if (galleryCellData.isNotEmpty() && galleryCellData[targetHolder ?: 0] is GalleryImageData) {
                val curData = galleryCellData[targetHolder ?: 0] as GalleryImageData?
                setShowShare(curData?.share != null)
            }
        }

    }

    companion object {
        /**
         * Also the prefix of both argument keys, keeping them apart from the base class arguments.
         */
        private val TAG = GalleryStreamFragment::class.java.simpleName
        private val EXTRA_FOR_SUBCAT = TAG + ".EXTRA_FOR_SUBCAT"
        private val EXTRA_URI = TAG + ".EXTRA_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri, forSubcategory: Boolean = true): GalleryStreamFragment {
            return GalleryStreamFragment().apply {
                // Starts from the base subcategory arguments for the URI, or an empty bundle, and
                // adds the two keys onCreate reads back.
                val args = SubcategoryBaseFragment.createArguments(uri) ?: Bundle()
                args.putSerializable(EXTRA_URI, uri)
                args.putBoolean(EXTRA_FOR_SUBCAT, forSubcategory)
                arguments = args
            }
        }
    }

}
