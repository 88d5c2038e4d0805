/*
 * Builds the two-column tile home screen: category tiles in half-width pairs, then a top-margin
 * divider, the optional ad box, the optional weather tile and the subscriptions section inserted
 * after the first four tiles. Alert cells are added at the top later. The adapter and refresh bus
 * are created in onCreateView, and the span lookup and the list in onViewCreated. Subscription
 * updates, insertAlerts and the alert cells' remover then edit contentList and
 * customSpanSizeLookup together by index, with subscriptionPos tracking where the section belongs.
 */
package com.obdaro.android.ui.homescreen.views.fragments

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule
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
 * The first divider goes after the first four category tiles; the ad box follows at index 5.
 */
private const val kFirstDivider = 4
private const val kAdsPosition = 5

class TilesFragment : Fragment(), RefreshAlertsListener {

    private val kTag = TilesFragment::class.java.simpleName
    private val kLiveTileAlertId: String = "$kTag.LIVE_TILE_ALERT_ID"
    private val kContentAlertId: String = "$kTag.CONTENT_ALERT_ID"

    private val viewModel: HomeScreenViewModel by activityViewModels()

    private lateinit var contentList: MutableList<StreamData>
    private var subscriptionPos: Int = 0 // Where to insert or remove the subscription section

    /**
     * Indexed in parallel with contentList; every insert or removal after the list is built must
     * be mirrored here.
     */
    private lateinit var customSpanSizeLookup: CustomSpanSizeLookup
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: PreparingStreamDataAdapter
    private var refreshAlertsBus: RxBus<String>? = null
    private lateinit var contentAlertData: ContentAlertStreamData
    private lateinit var liveTileAlertData: LiveTileStreamData
    private lateinit var streamDataRemover: StreamData.Remover
    private lateinit var scrollObserver: RecyclerView.AdapterDataObserver

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tiles, container, false)
        recyclerView = view.findViewById(R.id.fragment_tiles_recycler_view)

        layoutManager = GridLayoutManager(requireContext(), kMaxColumns)
        // When items are inserted exactly at the first visible position, scrolls to them so new
        // rows such as top alerts come into view.
        scrollObserver =  object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                val currentPosition = layoutManager.findFirstVisibleItemPosition()
                if (currentPosition == positionStart) {
                    recyclerView.scrollToPosition(positionStart)
                }
            }
        }
        recyclerView.layoutManager = layoutManager

        // Must precede refreshAlerts, because createAdapter creates the bus that refreshAlerts
        // dereferences with !!.
        adapter =  createAdapter()
        recyclerView.adapter = adapter
        viewModel.refreshAlertsListener = this
        refreshAlerts()

        // The alert data objects are built with this remover, and it calls removeData, so it needs
        // the list from onViewCreated.
        streamDataRemover =
                StreamData.Remover { data -> removeData(data) }
        val contentUri = MlnJumpUri(SubcategoryType.PUSH)
        contentAlertData =
                ContentAlertStreamData(
                    streamDataRemover,
                    kContentAlertId,
                    contentUri
                )
        liveTileAlertData =
                LiveTileStreamData(
                    streamDataRemover,
                    kLiveTileAlertId
                )

        return view
    }

    /**
     * Callback for the alert cells. Unknown data is ignored; otherwise the item and its span entry
     * are removed, subscriptionPos moves up when the item sat above it, and the adapter gets an
     * immutable snapshot.
     */
    private fun removeData(streamData: StreamData) {
        val pos = contentList.indexOf(streamData)
        if (pos < 0) {
            return
        }
        removeItemAt(pos)
        if (pos < subscriptionPos) {
            subscriptionPos--
        }
        adapter.setData(ImmutableList.copyOf(contentList))
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared listener only if it still points here.
        if (viewModel.refreshAlertsListener === this) {
            viewModel.refreshAlertsListener = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must exist before generateContentList, which can call addSubscriptionSection and so
        // addSpanAt.
        customSpanSizeLookup = CustomSpanSizeLookup(
            kMaxColumns,
            adapter
        )
        layoutManager.spanSizeLookup = customSpanSizeLookup

        contentList = generateContentList()
        // The adapter receives a copy; later list edits need another setData call.
        adapter.setData(ImmutableList.copyOf(contentList))
    }

    override fun onStart() {
        super.onStart()
        // Reattaches the adapter to the span lookup that onStop cleared, and registers the scroll
        // observer only while the fragment is started.
        customSpanSizeLookup.setAdapter(adapter)
        adapter.registerAdapterDataObserver(scrollObserver)
    }

    override fun onStop() {
        super.onStop()
        customSpanSizeLookup.clear()
        adapter.unregisterAdapterDataObserver(scrollObserver)
        adapter.clearHooks()
    }

    /**
     * @return Main content for the screen
     */
    private fun generateContentList(): MutableList<StreamData> {
        // Positions are absolute indexes into the growing list: divider at 4, ad at 5 with a
        // divider at 6, weather at 7 (or 5 without an ad) with a divider after it, and the
        // subscriptions at the index configureWeather returns. Example: with ad and weather,
        // weather is at 7, its divider at 8, and subscriptionPos is 9.
        val categoryList = viewModel.categoryList
        val buildList = ArrayList<StreamData>()

        // This early return also skips registering the subscription observer.
        if (categoryList.isEmpty()) {
            return buildList
        }

        // Category tiles
        getContentData(buildList, categoryList)

        // Adds top padding between tiles and subsequent streams
        addDivider(buildList, pos = kFirstDivider, hasTopMargin = true)

        // Native Ad Box
        val nativeBoxAd: Optional<AdResponse.Stream> =
            Optional.fromNullable(ModuleManager.adModule.frontPageNativeAd)
        val hasNativeAdBox = configureAds(nativeBoxAd, buildList)

        // Weather
        val nextItemPos = if (hasNativeAdBox) 7 else 5
        subscriptionPos = configureWeather(
            viewModel.getWeatherVisibility(requireContext()),
            GetWeatherUriUseCase.getCurrentWeatherUri(categoryList),
            buildList,
            pos = nextItemPos
        )

        // Subscriptions
        val cachedSubscription = viewModel.getSubscriptionData(requireContext())
        if (cachedSubscription != null && cachedSubscription.dataList.isNotEmpty()) {
            addSubscriptionSection(cachedSubscription, buildList)
        }

        viewModel.subscriptionsData.observe(viewLifecycleOwner) {
            updateSubscriptionsSection(it)
        }

        return buildList
    }

    /**
     * With an ad, inserts its stream data at 5 and a divider without top margin at 6, then returns
     * true. With no ad, the list is unchanged and false is returned.
     */
    private fun configureAds(nativeBoxAd: Optional<AdResponse.Stream>, buildList: ArrayList<StreamData>): Boolean {
        if (!nativeBoxAd.isPresent) {
            return false
        }

        val adData = nativeBoxAd.get().getStreamData(true)
        buildList.insertOrAppend(adData, kAdsPosition)

        addDivider(buildList, pos = 6)
        return true
    }

    /**
     * Inserts a wide divider, with the card top margin dimension rounded to pixels when
     * hasTopMargin is set, and 0 otherwise.
     */
    private fun addDivider(buildList: MutableList<StreamData>, pos: Int, hasTopMargin: Boolean = false) {
        val marginPx = if (hasTopMargin) {
            resources.getDimension(R.dimen.home_screen_card_top_margin).roundToInt()
        } else {
            0
        }

        val divider = HomeScreenDividerData(
            true,
            marginPx
        )
        buildList.insertOrAppend(divider, pos)
    }

    /**
     * Reconciles the list with new subscription data. Nothing changes when both the current and
     * new sections are absent, or when they are equal and visibility still holds. Otherwise the
     * current section and its divider are removed, and the new one is re-added at the same index
     * if it is present and visible.
     */
    private fun updateSubscriptionsSection(subscriptionsData: ScrollableData?) {
        val curSubCard = contentList.find { it is ScrollableData } as ScrollableData?
        val refreshVisibility = viewModel.refreshSubscriptionVisibility(requireContext())

        if ((curSubCard == null && subscriptionsData == null) || (subscriptionsData != null && subscriptionsData == curSubCard && refreshVisibility)) {
            return
        }

        if (curSubCard != null) {
            // Re-read from the list so that removal and re-insertion use the section's real index.
            subscriptionPos = contentList.indexOf(curSubCard)
            removeSubscriptionSection()
        }

        if (subscriptionsData != null && refreshVisibility) {
            addSubscriptionSection(subscriptionsData, contentList)
        }

        adapter.setData(contentList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Inserts the section and its trailing divider and records a wide span for each, so the span
     * lookup keeps the same indexes as the list.
     */
    private fun addSubscriptionSection(subscriptionsData: ScrollableData, list: MutableList<StreamData>) {
        list.insertOrAppend(subscriptionsData, subscriptionPos)
        addDivider(list, subscriptionPos + 1)
        customSpanSizeLookup.addSpanAt(subscriptionPos, true)
        customSpanSizeLookup.addSpanAt(subscriptionPos + 1, true)
    }

    private fun removeSubscriptionSection() {
        // Higher index first, so the lower index still points at the section; e.g. divider 10 is
        // removed, then section 9.
        contentList.removeAt(subscriptionPos + 1)
        contentList.removeAt(subscriptionPos)
        customSpanSizeLookup.removeSpanAt(subscriptionPos + 1)
        customSpanSizeLookup.removeSpanAt(subscriptionPos)
    }

    /**
     * Keeps the span lookup in step with the list for single removals.
     */
    private fun removeItemAt(pos: Int) {
        contentList.removeAt(pos)
        customSpanSizeLookup.removeSpanAt(pos)
    }

    /**
     * Returns pos unchanged when weather is hidden. Otherwise inserts the tile at pos with a
     * divider after it and returns pos + 2; example: pos 7 gives weather 7, divider 8, return 9.
     */
    private fun configureWeather(
        weatherVisibility: Boolean,
        wxUri: MlnUri?,
        buildList: ArrayList<StreamData>,
        pos: Int
    ): Int {
        if (!weatherVisibility) {
            return pos
        }

        val weatherData = WeatherStreamData(
            wxUri,
            null,
            null
        )
        buildList.insertOrAppend(weatherData, pos)
        addDivider(buildList, pos + 1)
        return pos + 2
    }

    /**
     * Builds the adapter from the stream extensions. Both alert extensions share the refresh bus,
     * and it throws IllegalStateException when the fragment has no context.
     */
    private fun createAdapter(): PreparingStreamDataAdapter {
        val contentProvider = AppStateManager.getAppData().content
        val settingRetriever = AppStateManager.getAppData().settings

        val weatherModule: WeatherModule = ModuleManager.weatherModule
        val pushModule: PushModule = ModuleManager.pushModule

        val contentAlertService = ContentAlertService(contentProvider, pushModule.pushManager, true)
        val liveTileUrl = settingRetriever.getSettingForKey("LIVE_TILE_URL").orNull()
        val appAlertService = AppAlertService(AppStateManager.getNetworkService(), liveTileUrl)
        refreshAlertsBus = RxBus.publishBus<String>("Alert refresh bus")
        val context = context ?: throw IllegalStateException("Unable to create adapter for home screen if not already attached to activity")
        val sharedPrefs: SharedPreferences = AppStateManager.getSharedPreferences(context)
        return PreparingStreamDataAdapter(
            StreamExtensionBuilder().categoryTile().scrollableCell()
                .contentAlert(contentAlertService, refreshAlertsBus!!.asObservable(), sharedPrefs)
                .liveTileAlert(appAlertService, refreshAlertsBus!!.asObservable()).weatherTile(weatherModule, pushModule.pushManager.weatherManager)
                .newsList(contentProvider).homeScreenBoxAd().homeScreenDivider().createExtensions()
        )
    }

    /**
     * Depends on createAdapter having created the bus.
     */
    override fun refreshAlerts() {
        refreshAlertsBus!!.send("refresh")
    }

    /**
     * Inserts the content alert at 0 and the live tile alert at 1 when missing, each with a wide
     * span and a shift of subscriptionPos. The adapter is refreshed only on change.
     */
    override fun insertAlerts() {
        var dataChanged = false
        if (!contentList.contains(contentAlertData)) {
            contentList.add(0, contentAlertData)
            customSpanSizeLookup.addSpanAt(0, true)
            subscriptionPos++
            dataChanged = true
        }
        if (!contentList.contains(liveTileAlertData)) {
            contentList.add(1,liveTileAlertData)
            customSpanSizeLookup.addSpanAt(1, true)
            subscriptionPos++
            dataChanged = true
        }
        if (dataChanged) {
            adapter.setData(ImmutableList.copyOf(contentList))
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Example with 5 categories: indices 0 to 3 are half width with final arguments 1, 2, 1, 2,
     * and the last is full width with 0. With 4 categories: indices 0 to 2 get 1, 2, 1, and the
     * last is half width with 2.
     */
    private fun getContentData(result: ArrayList<StreamData>, categories: List<Category>) {
        // Equalize width and model category tile data from content list
        val screenWidth = getScreenWidth(requireActivity())

        // Integer halving: 1081 gives 540, and doubling it for a full-width last tile gives 1080.
        var itemWidth = screenWidth / 2

        // First loop excludes last tile, which may be full width
        for (i in 0 until categories.size - 1) {
            val colSpans = if (i % 2 == 0) 1 else 2
            CategoryTileData.fromCategory(categories[i], itemWidth, false, colSpans)
                .let { data -> result.add(data) }
        }
        // An odd count leaves the last tile alone on its row, so it spans the full width
        val lastIsFullWidth = categories.size % 2 != 0
        val lastColSpans: Int
        if (lastIsFullWidth) {
            lastColSpans = 0
            itemWidth *= 2
        } else {
            lastColSpans = 2
        }
        CategoryTileData.fromCategory(categories.last(), itemWidth, lastIsFullWidth, lastColSpans)
            .let { data -> result.add(data) }
    }

    /**
     * @return The screen width in pixels without the insets.
     */
    private fun getScreenWidth(activity: Activity): Int {
        val screenWidth: Int
        // On API 30 and later, subtracts the left and right system-bar insets, counted even when
        // hidden, from the window bounds. Older releases use the display metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.also {
                val insets =
                    it.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                screenWidth =
                    it.bounds.width() - insets.left - insets.right
            }
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            screenWidth = displayMetrics.widthPixels
        }
        return screenWidth
    }
}
