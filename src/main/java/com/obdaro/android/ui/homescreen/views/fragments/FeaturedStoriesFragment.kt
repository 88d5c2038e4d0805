package com.obdaro.android.ui.homescreen.views.fragments

import androidx.fragment.app.Fragment
import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Insets
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.domain.GetWeatherUriUseCase
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.model.CategoryTileData
import com.obdaro.android.ui.homescreen.model.ContentAlertStreamData
import com.obdaro.android.ui.homescreen.model.LiveTileStreamData
import com.obdaro.android.ui.homescreen.model.NewsListData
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
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.homescreen.HomescreenSection
import com.obdaro.mlndata.content.homescreen.Widget
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.collect.FluentIterable
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter
import com.ixrotor.android.mln.streams.util.CustomSpanSizeLookup
import com.ixrotor.android.mln.streams.util.StreamDataUtils
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * [RecyclerView] fragment specifically for the Featured Stories FrontPage
 *
 * This fragment uses a [GridLayoutManager] to ensure it fits the FeaturedStories Layout
 * and scrolls the content to the top when new data is inserted at the top of the view
 */
@AndroidEntryPoint(Fragment::class)
class FeaturedStoriesFragment : Hilt_FeaturedStoriesFragment(), RefreshAlertsListener {

    private val viewModel by activityViewModels<HomeScreenViewModel>()

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PreparingStreamDataAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var scrollObserver: RecyclerView.AdapterDataObserver
    private lateinit var customSpanSizeLookup: CustomSpanSizeLookup
    private lateinit var contentList: MutableList<StreamData>
    private lateinit var contentAlertData: ContentAlertStreamData
    private lateinit var liveTileAlertData: LiveTileStreamData
    private lateinit var streamDataRemover: StreamData.Remover

    private var subscriptionPos: Int = 0
    private var slot1: Int = 0
    private val kTag: String = FeaturedStoriesFragment::class.java.simpleName
    private val kLiveTileAlertId = FeaturedStoriesFragment::class.java.simpleName + ".LIVE_TILE_ALERT_ID"
    private val kContentAlertId = FeaturedStoriesFragment::class.java.simpleName + ".CONTENT_ALERT_ID"
    private var refreshAlertsBus: RxBus<String>? = null

    private var isAdvertisementVisible: Boolean = false

    /**
     * Removing by equality drops only the first matching entry, and the adapter is fully rebound
     * rather than notified of one removed position.
     */
    private fun removeData(streamData: StreamData) {
        val pos = contentList.indexOf(streamData)
        if (pos < 0) return
        contentList.removeAt(pos)
        customSpanSizeLookup.removeSpanAt(pos)
        if (pos < subscriptionPos) subscriptionPos--
        adapter.setData(ImmutableList.copyOf(contentList))
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_featured_stories, container, false)
        recyclerView = v.findViewById(R.id.featured_list_recycler_view)
        // Two columns; the span lookup set in onViewCreated decides whether an item fills one
        // column or both.
        layoutManager = GridLayoutManager(requireContext(), kMaxColumns)
        scrollObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Only when the insert lands at the first visible row is the list scrolled, so a
                // reader who has scrolled down is not pulled back to the top.
                if (layoutManager.findFirstVisibleItemPosition() == positionStart) { // If the first visible item is where the insert happened, scroll to it
                    recyclerView.scrollToPosition(positionStart) // Ensure our content is always at the top
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        // The adapter is built here rather than in onViewCreated because refreshAlerts below sends
        // on the bus that createAdapter creates; calling it first would hit a null bus.
        adapter = createAdapter()
        recyclerView.adapter = adapter // will be set when onViewCreated is called

        viewModel.refreshAlertsListener = this
        // The alert extensions are already subscribed to the bus by this point, so this send
        // reaches them on first display.
        refreshAlerts()
        streamDataRemover = StreamData.Remover { streamData: StreamData ->
            removeData(streamData)
        }
        contentAlertData = ContentAlertStreamData(
            streamDataRemover,
            kContentAlertId,
            MlnJumpUri(SubcategoryType.PUSH)
        )
        liveTileAlertData = LiveTileStreamData(streamDataRemover, kLiveTileAlertId)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val columns = kMaxColumns
        // Must use the same column count as the GridLayoutManager, or span sizes would not add up
        // to a full row.
        customSpanSizeLookup = CustomSpanSizeLookup(columns, adapter)
        layoutManager.spanSizeLookup = customSpanSizeLookup
        contentList = generateContentList()
        // A copy is handed to the adapter, so later edits to contentList are not seen until
        // setData is called again.
        adapter.setData(ImmutableList.copyOf(contentList))
    }

    override fun onStart() {
        super.onStart()
        customSpanSizeLookup.setAdapter(adapter)
        adapter.registerAdapterDataObserver(scrollObserver)
    }

    /**
     * Generates a List<StreamData> using the data from the ViewModel to add data to the Adapter
     * @return List<StreamData>
     */
    private fun generateContentList(): MutableList<StreamData> {
        val categories = viewModel.categoryList
        val buildList = ArrayList<StreamData>()
        // With no categories the page is left empty, and the ad, weather and subscription sections
        // are skipped too.
        if (categories.isEmpty()) return buildList

        // Featured Stories content
        getContentData(buildList, categories)
        // Widgets go in before the ad and weather, so the fixed slot numbers those steps use count
        // the widget rows and their dividers.
        configureHsModule(
            AppStateManager.getSharedPreferences(requireContext()), categories, buildList
        )

        // Advertisement control
        val ad = Optional.fromNullable(
            ModuleManager.getAdModule().frontPageNativeAd
        )
        val newPosition = configureAds(ad, buildList)

        // Weather control
        val wxUri = GetWeatherUriUseCase.getCurrentWeatherUri(categories)
        // The returned index is where the subscription section goes: just past weather when shown,
        // or past the ad, or 2 when neither was added.
        subscriptionPos = configureWeather(
            viewModel.getWeatherVisibility(requireContext()), wxUri, buildList, newPosition
        )

        val subscriptionData = viewModel.getSubscriptionData(requireContext())
        Timber.d("*** -> ScrollableData: $subscriptionData")
        if (!subscriptionData?.dataList.isNullOrEmpty()) {
            // The earlier null-or-empty check guarantees subscriptionData is not null here.
            addSubscriptionSection(subscriptionData!!, buildList)
        }

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is added again with each new view.
        viewModel.subscriptionsData
            .observe(viewLifecycleOwner) { updateSubscriptionsSection(it) }

        return buildList
    }

    private fun updateSubscriptionsSection(subscriptionData: ScrollableData?) {
        val contentSubsData =
            contentList.firstOrNull { it is ScrollableData } as? ScrollableData
        val refresh = viewModel.refreshSubscriptionVisibility(requireContext())
        // Nothing changes when there is no section either way, or when the same data is already
        // shown and should stay visible.
        if (contentSubsData == null && subscriptionData == null
            || subscriptionData != null && subscriptionData == contentSubsData && refresh
        ) return
        //remove older data and its divider if they exist
        if (contentSubsData != null) {
            // The new section takes the old section's index, even if items before it moved since
            // it was first placed.
            subscriptionPos = contentList.indexOf(contentSubsData)
            removeSubscriptionSection()
        }
        //add new data and its divider
        if (subscriptionData != null && refresh) {
            addSubscriptionSection(subscriptionData, contentList)
        }
        // The live mutable list is passed here, unlike the copies passed elsewhere.
        adapter.setData(contentList)
        adapter.notifyDataSetChanged()
    }

    private fun addSubscriptionSection(
        subscriptionData: ScrollableData,
        buildList: MutableList<StreamData>
    ) {
        // Item and divider always occupy subscriptionPos and subscriptionPos + 1, and both take a
        // full-width span; removeSubscriptionSection relies on this pairing.
        buildList.insertOrAppend(subscriptionData, subscriptionPos)
        addDivider(buildList, subscriptionPos + 1)
        customSpanSizeLookup.addSpanAt(subscriptionPos, true)
        customSpanSizeLookup.addSpanAt(subscriptionPos + 1, true)
    }

    private fun removeSubscriptionSection() {
        // The divider is removed first so that removing it does not shift the index of the section
        // itself.
        contentList.removeAt(subscriptionPos + 1)
        contentList.removeAt(subscriptionPos)
        // Spans are removed from the higher index first, mirroring the list removal order.
        customSpanSizeLookup.removeSpanAt(subscriptionPos + 1)
        customSpanSizeLookup.removeSpanAt(subscriptionPos)
    }

    /**
     * Creates a PreparingStreamDataAdapter with StreamExtensions to support all the adapter data.
     * @return PreparingStreamDataAdapter
     */
    private fun createAdapter(): PreparingStreamDataAdapter {
        val appData = AppStateManager.getAppData()
        val contentService = appData.content
        val settings = appData.settings
        val weatherModule = ModuleManager.getWeatherModule()
        val pushModule = ModuleManager.getPushModule()
        val contentAlertService = ContentAlertService(
            contentService, pushModule.pushManager, true
        )
        val liveTileUrl = settings.getSettingForKey("LIVE_TILE_URL").orNull()
        val liveTileService = AppAlertService(AppStateManager.getNetworkService(), liveTileUrl)
        refreshAlertsBus = RxBus.publishBus("Alert refresh bus")
        val config = StreamExtensionBuilder()
            .categoryTile()
            .scrollableCell()
            .contentAlert(
                contentAlertService, refreshAlertsBus!!.asObservable(),
                AppStateManager.getSharedPreferences(
                    context ?: throw IllegalStateException(
                        "Unable to create adapter for home screen if not already attached to activity"
                    )
                )
            )
            .liveTileAlert(liveTileService, refreshAlertsBus!!.asObservable())
            .weatherTile(weatherModule, pushModule.pushManager.weatherManager)
            .newsList(contentService)
            .homeScreenBoxAd()
            .homeScreenDivider()
            .createExtensions()
        return PreparingStreamDataAdapter(config)
    }

    /**
     * Populates the buildList with the Home Screen FrontPage data
     * @param buildList Empty list to build with StreamData
     * @param categories List<Category> to be used for building content
     */
    private fun getContentData(buildList: ArrayList<StreamData>, categories: List<Category>) {
        // first category has featured story
        val firstCategory = categories.first()
        // With no article-type subcategory, the first subcategory is used; findFeaturedSubcat
        // already requires at least one.
        val featuredSubcategory = findFeaturedSubcat(firstCategory) ?: firstCategory.subcategories.get(0)
        val articlesToShow = AppStateManager.getAppData()
            .settings.getSettingForKey(
                "FEATURED_STYLE_ARTICLE_COUNT",
                RxDataUtils.STRING_AS_INTEGER
            )
            .or(3)

        val newsListData =
            NewsListData.fromSubcategory(
                firstCategory, featuredSubcategory, true, articlesToShow + 1
            )
        buildList.add(newsListData)
        // The featured list sits at index 0 and its divider at 1, which is what the widget slot 2
        // and ad positions count from.
        addDivider(buildList, kFirstDivider)

        // remaining categories are tiles (two across) - iterate over all except the first and last category
        if (categories.size == 1) return
        val screenWidth = getScreenWidth(requireActivity())
        for (i in 1 until (categories.size - 1)) {
            // Middle tiles alternate span values 1, 2, 1, 2 by index, each half the screen width.
            // For 5 categories, i = 1..3 gives 1, 2, 1.
            val spanSize = if (i % 2 != 0) 1 else 2
            val catTileData =
                CategoryTileData.fromCategory(categories[i], screenWidth / 2, false, spanSize)
            buildList.add(catTileData)
        }

        // Last category tile (could be single or take full width)
        val fullWidth = categories.size % 2 == 0
        val width = if (!fullWidth) screenWidth / 2 else screenWidth
        val spanSize = if (!fullWidth) 2 else 0
        val catTileData =
            CategoryTileData.fromCategory(categories.last(), width, fullWidth, spanSize)
        buildList.add(catTileData)
    }

    private fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            // On API 30 and up, system bar insets are subtracted, so the width excludes side bars.
            // The older path uses the display's full pixel width.
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

    /**
     * Finds the best [Subcategory] to use for display as a Featured Story
     * @param category The category with subcategories to search.
     * @return Returns the first [Subcategory] listed whose type is [SubcategoryType.ARTICLE] or [SubcategoryType.ARTICLE_STREAM] or
     *         otherwise null.
     */
    private fun findFeaturedSubcat(category: Category): Subcategory? {
        val subcategories = category.subcategories
        // Throws IllegalArgumentException when the first category has no subcategories.
        Preconditions.checkArgument(!subcategories.isEmpty(), "Category must have at least one subcategory")
        val filter = Subcategories.getTypeFilter(
            SubcategoryType.ARTICLE_STREAM, SubcategoryType.ARTICLE
        )

        return FluentIterable
            .from(subcategories)
            .filter(RxDataUtils.filterAsPredicate(filter))
            .first()
            .orNull()
    }

    /**
     * Inserts the widgets of the first home screen page into the list.
     *
     * @param pref Shared preferences to use for checking visibility for hidden content
     * @param categoryList Current categories
     * @param buildList Current list of StreamData
     */
    private fun configureHsModule(
        pref: SharedPreferences, categoryList: List<Category>, buildList: ArrayList<StreamData>
    ) {
        val hs = ModuleManager.getHomeScreenModule()
        // Only the first page is used, and it is cast without a check to HomescreenSection.
        if (hs.config.pages.isEmpty()) return // Exit early, there are no pages to add to the HomeScreen
        val page = hs.config.pages[0] as HomescreenSection
        val allowNotLive = Persistence.shouldShowHiddenContent(pref)
        if (page.live || allowNotLive) {
            // Widgets are placed in position order and duplicates by content URI are dropped,
            // keeping the lowest position.
            page.widgets.sortedBy { widget: Widget -> widget.position }
                .distinctBy { widget: Widget -> widget.contentUri }
                .forEach { widget: Widget ->
                    val widgetData = getWidgetData(widget, categoryList, allowNotLive)
                    if (widgetData != null) {
                        val pos = getPositionForWidget(widget, categoryList.size)
                        if (pos >= 0) {
                            // Each widget is followed by its own divider, so every widget uses two
                            // list positions.
                            buildList.insertOrAppend(widgetData, pos)
                            addDivider(buildList, pos + 1)
                        }
                    }
                }
        }
    }

    /**
     * Creates [NewsListData] using a [Widget] data
     *
     * @param widget Widget to use for building NewsList data
     * @param categories Current app categories to use to populate Widget data
     * @param allowNotLive Whether content that is not live may be shown
     * @return Returns [NewsListData] using the data from the Widget, or null if the data cannot be parsed
     */
    private fun getWidgetData(
        widget: Widget, categories: List<Category>, allowNotLive: Boolean
    ): StreamData? {
        // Only widgets in positions 1 and 2 are turned into stream data; all others give null.
        if (widget.position == 1 || widget.position == 2) {
            val mlnUri = MlnNavUri.parseUri(widget.contentUri)
            val filterCat = mlnUri.categoryFilter
            val filterSubcat = mlnUri.subcategoryFilter
            if (filterCat != null && filterSubcat != null) {
                val cat = categories.firstOrNull { category: Category -> filterCat.call(category) }
                if (cat != null && cat.subcategories != null) {
                    val subcat = cat.subcategories
                        .firstOrNull { subcategory: Subcategory -> filterSubcat.call(subcategory) }
                    if (subcat != null
                        && (allowNotLive || (cat.isLive && subcat.isLive && widget.live))
                        && widget is Widget.NewsListWidget
                    ) {
                        return NewsListData.fromSubcategoryAndWidget(subcat, widget)
                    }
                }
            }
        }
        return null // If either filter is null we cannot move forward with NewsListData
    }

    /**
     * Determines the position within the HomeScreenAdapter of the provided NewsListWidget.
     *
     * This returned position will be the Widgets predefined slot plus some offset if any other views exist
     * previously in the adapter.
     *
     * @param widget Widget to determine position
     * @param categoryListSize Size of the current category list
     * @return Returns the position within the adapter that the provided Widget should be displayed at.
     */
    private fun getPositionForWidget(widget: Widget, categoryListSize: Int): Int {
        return when (widget.position) {
            1 -> {
                // Slot 1 sits right after the featured list and its divider, at index 2.
                slot1 = 2
                slot1
            }

            // Slot 2 follows slot 1's widget and divider: 2 + 2 = 4. If no position-1 widget was
            // placed first, slot1 is still 0 and this gives 2.
            2 -> 2 + slot1
            else -> -1
        }
    }

    /**
     * Inserts the front page native ad into the RecyclerView content when one is available.
     *
     * @param nativeBoxAd Optional [AdResponse.Stream] to use for display
     * @param buildList Current list of StreamData
     * @return Returns the new position after adding any advertisements if needed.
     */
    private fun configureAds(
        nativeBoxAd: Optional<AdResponse.Stream>, buildList: ArrayList<StreamData>
    ): Int {
        // Advertisement control
        var newPosition = 2
        if (nativeBoxAd.isPresent) {
            isAdvertisementVisible = true
            val boxAd = getFrontPageAd(nativeBoxAd.get())
            val isWide = StreamDataUtils.isWide(boxAd)
            // A wide ad goes at index 2; a narrow one at 3, after one tile. Adding 2 covers the ad
            // and its divider, so the next section starts at 4 or 5.
            newPosition = if (isWide) 2 else 3
            buildList.insertOrAppend(boxAd, newPosition)
            addDivider(buildList, newPosition + 1)
            newPosition += 2
        }
        return newPosition
    }

    private fun getFrontPageAd(nativeBoxAd: AdResponse.Stream): StreamData {
        checkNotNull(nativeBoxAd)
        return nativeBoxAd.getStreamData(true)
    }

    /**
     * Controller for using a [WeatherTile] when available for WX data options.
     *
     * @param showWeather If weather should be visible on this view
     * @param wxUri Weather MLN Uri to decide which weather source location to use
     * @param buildList Current list of StreamData
     * @param weatherPosition Position to use for adding weather if available
     * @return Returns the new position after adding weather if needed.
     */
    private fun configureWeather(
        showWeather: Boolean,
        wxUri: MlnUri?,
        buildList: ArrayList<StreamData>,
        weatherPosition: Int
    ): Int {
        var pos = weatherPosition
        if (showWeather) {
            val weatherStreamData = WeatherStreamData(wxUri, null, null)
            buildList.insertOrAppend(weatherStreamData, pos)
            addDivider(buildList, pos + 1)
            pos += 2
        }
        return pos
    }

    /**
     * Allows this fragment to refresh the content alert and live tile alert views
     */
    override fun refreshAlerts() {
        // Throws if called before createAdapter has set the bus.
        refreshAlertsBus!!.send("refresh")
    }

    /**
     * Inserts the content alert and live tile alert views if they are not already in place
     */
    override fun insertAlerts() {
        var refreshView = false
        if (!contentList.contains(contentAlertData)) {
            // The content alert always goes to index 0 and the live tile alert to index 1, so both
            // are placed above the featured list.
            contentList.add(0, contentAlertData)
            customSpanSizeLookup.addSpanAt(0, true)
            subscriptionPos++
            refreshView = true
        }
        if (!contentList.contains(liveTileAlertData)) {
            contentList.add(1, liveTileAlertData)
            customSpanSizeLookup.addSpanAt(1, true)
            subscriptionPos++
            refreshView = true
        }
        if (refreshView) {
            adapter.setData(ImmutableList.copyOf(contentList))
            adapter.notifyDataSetChanged()
        }
    }

    private fun addDivider(
        buildList: MutableList<StreamData>, position: Int, hasTopMargin: Boolean = false
    ) { // Insert a divider at the given position
        buildList.insertOrAppend(
            HomeScreenDividerData(
                true,
                if (hasTopMargin) resources.getDimension(R.dimen.home_screen_card_top_margin)
                    .roundToInt() else 0
            ),
            position
        )
    }

    override fun onStop() {
        super.onStop()
        // Span overrides are cleared when the fragment stops. onStart only resets the adapter, so
        // any spans added before the stop are not there after restart.
        customSpanSizeLookup.clear()
        adapter.unregisterAdapterDataObserver(scrollObserver)
        adapter.clearHooks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (viewModel.refreshAlertsListener === this) {
            viewModel.refreshAlertsListener = null
        }
    }

}

/**
 * The divider sits at index 1, right before the ad slot at index 2.
 */
private const val kFirstDivider = 1
private const val kAdsPosition = 2
