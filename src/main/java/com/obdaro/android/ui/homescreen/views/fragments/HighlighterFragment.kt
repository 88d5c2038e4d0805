/*
 * Builds and maintains the two-column home screen list: category tiles, an optional native ad box,
 * an optional weather tile, a subscriptions carousel and two alert cells, with a divider after
 * each inserted section. onCreateView creates the adapter and the alert refresh bus and registers
 * with the activity-scoped view model, and onViewCreated builds the list. Later changes come from
 * the subscription observer, from insertAlerts and from the remover handed to the alert cells.
 * contentList, the adapter data and customSpanSizeLookup must be edited together by index, and
 * subscriptionPos must shift whenever an item is inserted or removed above it.
 */
package com.obdaro.android.ui.homescreen.views.fragments

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.domain.GetWeatherUriUseCase
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.model.CategoryTileData
import com.obdaro.android.ui.homescreen.model.ContentAlertStreamData
import com.obdaro.android.ui.homescreen.model.LiveTileStreamData
import com.obdaro.android.ui.homescreen.model.WeatherStreamData
import com.obdaro.android.ui.homescreen.viewmodel.HomeScreenViewModel
import com.obdaro.android.ui.homescreen.views.presenters.HomeScreenDividerData
import com.obdaro.android.ui.homescreen.views.utils.kMaxColumns
import com.obdaro.android.ui.homescreen.views.utils.listeners.RefreshAlertsListener
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.extensions.insertOrAppend
import com.obdaro.mlndata.alerts.AppAlertService
import com.obdaro.mlndata.alerts.ContentAlertService
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter
import com.ixrotor.android.mln.streams.util.CustomSpanSizeLookup
import com.newssynergy.farm.R
import kotlin.math.roundToInt

/**
 * Index of the first divider, placed after the first three category tiles; the ad or weather
 * section follows it at index 4.
 */
private const val kFirstDividerPos = 3
private const val kAdsPosition = 4

class HighlighterFragment : Fragment(), RefreshAlertsListener {

    private val kTag = HighlighterFragment::class.java.simpleName
    private val kLiveTileAlertId = "${HighlighterFragment::class.java.simpleName}.LIVE_TILE_ALERT_ID"
    private val kContentAlertId = "${HighlighterFragment::class.java.simpleName}.CONTENT_ALERT_ID"

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PreparingStreamDataAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var scrollObserver: RecyclerView.AdapterDataObserver
    private lateinit var customSpanSizeLookup: CustomSpanSizeLookup

    private lateinit var contentList: MutableList<StreamData>
    /**
     * Index in contentList where the subscriptions section sits or will be inserted; alert
     * insertions and removals above it must move it by one, otherwise a later insert lands in the
     * wrong slot.
     */
    private var subscriptionPos = 0
    private var useWideScreenLayout = true
    private lateinit var streamDataRemover: StreamData.Remover
    private lateinit var contentAlertData: ContentAlertStreamData
    private lateinit var liveTileAlertData: LiveTileStreamData

    // bus that triggers a refresh of the content and live tile alerts
    private var refreshAlertsBus: RxBus<String>? = null
    private val viewModel: HomeScreenViewModel by activityViewModels()

    /**
     * Removal callback used by the alert cells through streamDataRemover. Data not in the list is
     * ignored. The span lookup is trimmed at the same index so it stays parallel to contentList,
     * and subscriptionPos moves down when the removed item sat above it. Example: alerts at 0 and
     * 1 with subscriptionPos 8; removing the cell at 0 leaves subscriptionPos 7.
     */
    private fun removeData(data: StreamData){
        val pos = contentList.indexOf(data)
        if (pos < 0) {
            return
        }
        contentList.removeAt(pos)
        customSpanSizeLookup.removeSpanAt(pos)
        if (pos < subscriptionPos) {
            subscriptionPos--
        }
        adapter.setData(ImmutableList.copyOf(contentList))
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_featured_stories, container, false)

        recyclerView = rootView.findViewById(R.id.featured_list_recycler_view)
        layoutManager = GridLayoutManager(requireContext(), kMaxColumns)
        // When items are inserted exactly at the first visible position, scrolls to them so that
        // newly inserted rows, such as alerts at the top, come into view instead of staying above
        // the viewport.
        scrollObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int,
                                             itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                if (layoutManager.findFirstVisibleItemPosition() == positionStart) {
                    recyclerView.scrollToPosition(positionStart)
                }
            }
        }
        recyclerView.layoutManager = layoutManager

        // The adapter must be created before refreshAlerts runs, because createAdapter is what
        // creates refreshAlertsBus, and refreshAlerts dereferences it with !!.
        adapter = createAdapter()
        recyclerView.adapter = adapter

        //signal that alerts are ready to be created and shown
        viewModel.refreshAlertsListener = this
        refreshAlerts()

        // Built before the alert data objects because both are constructed with it; it calls
        // removeData, which reads contentList, so it only works once onViewCreated has built the
        // list.
        streamDataRemover = StreamData.Remover{contentData ->
            removeData(contentData)
        }

        val contentAlertUri: MlnUri = MlnJumpUri(SubcategoryType.PUSH)
        contentAlertData = ContentAlertStreamData(streamDataRemover, kContentAlertId, contentAlertUri)
        liveTileAlertData = LiveTileStreamData(streamDataRemover, kLiveTileAlertId)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before the list is built, because insertAlerts, removeData and subscription
        // updates all edit it by index alongside contentList.
        customSpanSizeLookup = CustomSpanSizeLookup(kMaxColumns, adapter)
        layoutManager.spanSizeLookup = customSpanSizeLookup

        contentList = generateContentList()
        // The adapter gets an immutable copy, so later edits to contentList show only after
        // another setData call.
        adapter.setData(ImmutableList.copyOf(contentList))
    }

    override fun onStart() {
        super.onStart()

        // Reattaches the adapter to the span lookup that onStop cleared, and keeps the scroll
        // observer registered only while the fragment is started.
        customSpanSizeLookup.setAdapter(adapter)
        adapter.registerAdapterDataObserver(scrollObserver)
    }

    override fun onStop() {
        super.onStop()

        customSpanSizeLookup.clear()
        adapter.unregisterAdapterDataObserver(scrollObserver)
        adapter.clearHooks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared listener only if it still points at this fragment, so a listener
        // registered later by another fragment on the same view model is left in place.
        if (viewModel.refreshAlertsListener === this) {
            viewModel.refreshAlertsListener = null
        }
    }

    /**
     * Builds the list in a fixed order using absolute indexes: all category tiles first, then the
     * ad box, the weather tile and the subscriptions section inserted after the first three tiles,
     * each with a trailing divider. With no categories it returns an empty list, and that early
     * return also skips registering the subscription observer.
     */
    private fun generateContentList(): MutableList<StreamData> {
        val categoryList = viewModel.categoryList
        val contentList = ArrayList<StreamData>()

        // exit clause if no content is available
        if(categoryList.isEmpty()){
            return contentList
        }

        getContentData(contentList, categoryList)

        // AD Enabled condition
        //checks if advertNativeBox is present and provides the position after it
        val nativeBoxAd = Optional.fromNullable(ModuleManager.getAdModule().frontPageNativeAd)
        // Returns 6 when an ad box was inserted (divider 3, ad 4, divider 5) and 4 otherwise; this
        // becomes the index for the weather tile.
        val startPos = configureAds(nativeBoxAd, contentList)
        var weatherPos = startPos

        // True only when the ad box was inserted. In that case the ad already added the divider at
        // index 3, so configureWeather is told not to add it again.
        val widerLayout = startPos > 4
        val ctx = requireContext()

        val showWeather = viewModel.getWeatherVisibility(ctx)
        val wxUri = GetWeatherUriUseCase.getCurrentWeatherUri(categoryList)
        weatherPos = configureWeather(showWeather, wxUri, contentList, weatherPos, !widerLayout)

        /* Append Subscriptions */
        val subscriptionSection = viewModel.getSubscriptionData(ctx)
        // Worked positions: with both ad and weather, weather sits at 6 and subscriptionPos
        // becomes 8; with neither, weatherPos stays 4.
        subscriptionPos = weatherPos
        if (subscriptionSection != null && !subscriptionSection.dataList.isEmpty()) {
            // An index of 4 or less means neither the ad nor the weather step added the top
            // divider at kFirstDividerPos, so it is added here before the subscriptions.
            if (weatherPos <= 4) {
                addDivider(contentList, kFirstDividerPos)
            }

            // The section is always followed by its own divider at subscriptionPos + 1;
            // removeSubscriptionSection relies on this pair to remove both items.
            insertOrAppend(contentList, subscriptionSection, subscriptionPos)
            addDivider(contentList, subscriptionPos + 1)
        }

        val subscriptionData = viewModel.subscriptionsData
        // Subscription changes are delivered here while the view lifecycle allows it; each one is
        // reconciled against the current list.
        subscriptionData.observe(viewLifecycleOwner, Observer {
            updateSubscriptionsSection(it)
        })

        return contentList
    }

    /**
     * With an ad present, inserts a top-margin divider at 3, the ad's stream data at 4 and a
     * divider at 5, then returns the next free index, 6. With no ad, the list is unchanged and 4
     * is returned.
     */
    private fun configureAds(nativeBoxAd: Optional<AdResponse.Stream>, buildList: ArrayList<StreamData>): Int {
        var startPos = kAdsPosition

        if (nativeBoxAd.isPresent) {
            addDivider(buildList, kFirstDividerPos, true)
            insertOrAppend(buildList, nativeBoxAd.get().getStreamData(useWideScreenLayout), startPos)
            addDivider(buildList, startPos + 1)
            startPos += 2
        }

        return startPos
    }

    /**
     * Reconciles the list with a new subscriptions value, treating the first ScrollableData in the
     * list as the current section. Nothing changes when both are null, or when the new value
     * equals the current one and subscriptions are still enabled. Otherwise the current section
     * and its divider are removed, and the new one is inserted at the same index if it is non-null
     * and enabled. So disabling visibility with unchanged data removes the section.
     */
    private fun updateSubscriptionsSection(subscriptionData: ScrollableData?) {
        var subscriptionsSection: ScrollableData? = null

        for (i in contentList.indices) {
            if (contentList[i] is ScrollableData) {
                subscriptionsSection = contentList[i] as ScrollableData
                break
            }
        }
        val ctx = requireContext()
        val subscriptionsEnabled = viewModel.refreshSubscriptionVisibility(ctx)

        if (subscriptionsSection == null && subscriptionData == null
                || subscriptionData != null && subscriptionData == subscriptionsSection && subscriptionsEnabled) {
            return
        }

        if (subscriptionsSection != null) {
            // The position is re-read from the list so that removal hits the section itself; the
            // new section is then inserted at this same index.
            subscriptionPos = contentList.indexOf(subscriptionsSection)
            removeSubscriptionSection()
        }

        if (subscriptionData != null && subscriptionsEnabled) {
            addSubscriptionSection(subscriptionData, contentList)
        }

        adapter.setData(contentList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Inserts the section and its trailing divider and records a wide span for each, keeping
     * customSpanSizeLookup indexed like the list.
     */
    private fun addSubscriptionSection(subscriptionData: ScrollableData, list: MutableList<StreamData>) {
        insertOrAppend(list, subscriptionData, subscriptionPos)
        addDivider(list, subscriptionPos + 1)
        customSpanSizeLookup.addSpanAt(subscriptionPos, true)
        customSpanSizeLookup.addSpanAt(subscriptionPos + 1, true)
    }

    private fun removeSubscriptionSection() {
        // Removes the higher index first so the lower index still points at the section. Example:
        // with the section at 8 and its divider at 9, removing 9 and then 8 clears both.
        contentList.removeAt(subscriptionPos + 1)
        contentList.removeAt(subscriptionPos)
        customSpanSizeLookup.removeSpanAt(subscriptionPos + 1)
        customSpanSizeLookup.removeSpanAt(subscriptionPos)
    }

    /**
     * If weather is hidden, returns weatherPos unchanged. Otherwise it adds the index-3 divider
     * when no ad did, inserts the weather tile at weatherPos with a divider after it, and returns
     * weatherPos + 2. Example: no ad and weather shown gives divider 3, weather 4, divider 5, and
     * a return of 6.
     */
    private fun configureWeather(showWeather: Boolean, wxUri: MlnUri?,
                                 buildList: ArrayList<StreamData>,
                                 weatherPos: Int,
                                 isTopDividerRequired: Boolean): Int {
        var weatherPos = weatherPos

        if (showWeather) {
            if (isTopDividerRequired) {
                addDivider(buildList, kFirstDividerPos, true)
            }

            insertOrAppend(buildList, WeatherStreamData(wxUri, null, null), weatherPos)
            addDivider(buildList, weatherPos + 1)

            weatherPos += 2
        }

        return weatherPos
    }

    /**
     * Assembles the adapter from one stream extension per cell type used here. The content alert
     * and live tile alert extensions both listen to the same refresh bus, so one send reaches
     * both. Throws IllegalStateException when the fragment has no context.
     */
    private fun createAdapter(): PreparingStreamDataAdapter {
        val appData = AppStateManager.getAppData()
        val contentRetriever = appData.content
        val settingRetriever = appData.settings
        val weatherModule = ModuleManager.getWeatherModule()
        val pushModule = ModuleManager.getPushModule()

        val builtInContentAlert = ContentAlertService(contentRetriever, pushModule.pushManager, true)

        val settingOpt = settingRetriever.getSettingForKey("LIVE_TILE_URL")
        // Null when the LIVE_TILE_URL setting is absent; AppAlertService is built with it either
        // way.
        val liveTileUrl = settingOpt.orNull()

        val alertService = AppAlertService(AppStateManager.getNetworkService(), liveTileUrl)

        refreshAlertsBus = RxBus.publishBus<String>("Alert refresh bus")
        val sharedPrefs = AppStateManager.getSharedPreferences(context
                ?: throw IllegalStateException("Unable to create adapter for home screen if not already attached to activity"))
        val extensionList = StreamExtensionBuilder()
                .categoryTile()
                .scrollableCell()
                .contentAlert(builtInContentAlert, refreshAlertsBus!!.asObservable(), sharedPrefs)
                .liveTileAlert(alertService, refreshAlertsBus!!.asObservable())
                .weatherTile(weatherModule, pushModule.pushManager.weatherManager)
                .newsList(contentRetriever)
                .homeScreenBoxAd()
                .homeScreenDivider()
                .createExtensions()

        return PreparingStreamDataAdapter(extensionList)
    }

    /**
     * Sends to the bus created in createAdapter; calling it before createAdapter would throw a
     * NullPointerException.
     */
    override fun refreshAlerts() {
        refreshAlertsBus!!.send("refresh")
    }

    /**
     * Puts the content alert at index 0 and the live tile alert at index 1 if they are missing,
     * each with a wide span and a one-step shift of subscriptionPos. The adapter is refreshed only
     * when something was inserted. If only the live tile is missing, it goes to index 1, after the
     * content alert.
     */
    override fun insertAlerts() {
        var requireUpdate = false

        //first insert Content Alert if it is not present in the contentList
        if (!contentList.contains(contentAlertData)) {
            contentList.add(0, contentAlertData)
            customSpanSizeLookup.addSpanAt(0, true)
            subscriptionPos++
            requireUpdate = true
        }

        //now handle Live Tile after Content Alert is inserted
        if (!contentList.contains(liveTileAlertData)) {
            contentList.add(1, liveTileAlertData)
            customSpanSizeLookup.addSpanAt(1, true)
            subscriptionPos++
            requireUpdate = true
        }

        if (requireUpdate) {
            adapter.setData(ImmutableList.copyOf(contentList))
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Lays out the tiles for two columns. The first tile is full width with final argument 0.
     * Middle tiles are half width with final arguments alternating 1 and 2. The last tile is full
     * width only when the total count is even, because an odd number of tiles then follows the
     * first. Example: 4 categories give full, half 1, half 2, full; 3 categories give full, half
     * 1, half 2.
     */
    private fun getContentData(result: ArrayList<StreamData>, categories: List<Category>) {
        val activity = requireActivity()
        val screenWidth = getScreenWidth(activity)
        // Half the usable width in pixels in integer division; 1080 gives 540.
        var columnWidth = screenWidth / 2
        val categoryOne = categories.first()
        //add our first article
        result.add(CategoryTileData.fromCategory(categoryOne, screenWidth, true, 0))

        if (categories.size == 1) {
            return
        }

        // Skips the first and last categories; with two categories the loop runs zero times.
        for (i in 1 until categories.size - 1) {
            result.add(CategoryTileData
                    .fromCategory(categories[i], columnWidth, false, if (i % 2 != 0) 1 else 2))
        }

        //add our last article
        val hasEvenCount = categories.size % 2 == 0
        columnWidth = if (hasEvenCount) screenWidth else columnWidth

        result.add(CategoryTileData
                .fromCategory(
                        categories.last(), columnWidth, hasEvenCount, if (hasEvenCount) 0 else 2
                ))
    }

    /**
     * On API 30 and later, returns the window bounds width minus the left and right system-bar
     * insets, counted even while the bars are hidden. Older releases use the display metrics
     * width. Example: bounds of 1080 with zero insets give 1080.
     */
    private fun getScreenWidth(activity: Activity): Int {
        val screenWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenWidth = windowMetrics.bounds.width() - insets.left - insets.right;
        } else {
            val outMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(outMetrics)
            screenWidth = outMetrics.widthPixels
        }
        return screenWidth
    }

    /**
     * Inserts a wide divider at the given index, with a top margin equal to the card top margin
     * dimension rounded to whole pixels when requested, and 0 otherwise.
     */
    private fun addDivider(buildList: MutableList<StreamData>,
                           position: Int,
                           hasTopMargin: Boolean = false) {
        val topMargin = if (hasTopMargin) resources.getDimension(R.dimen.home_screen_card_top_margin).roundToInt() else 0
        insertOrAppend(buildList, HomeScreenDividerData(true, topMargin), position)
    }
}
