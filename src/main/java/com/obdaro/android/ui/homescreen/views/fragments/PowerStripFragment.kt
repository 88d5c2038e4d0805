/*
 * Builds the single-column home screen list: every category as a full-width tile, a divider after
 * the first two tiles, an optional weather tile, a subscriptions section, and alert cells added at
 * the top later. The adapter and the alert refresh bus are made in onCreateView and the list in
 * onViewCreated. Later edits come from insertAlerts, the subscription observer and the alert
 * cells' remover. With one column there is no span lookup, so only contentList, subscriptionPos
 * and the adapter data have to stay in step.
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
import com.obdaro.android.ui.homescreen.views.utils.listeners.RefreshAlertsListener
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.extensions.insertOrAppend
import com.obdaro.mlndata.alerts.AppAlertService
import com.obdaro.mlndata.alerts.ContentAlertService
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter
import com.newssynergy.farm.R
import kotlin.math.roundToInt

/**
 * One grid column. The derived constants put the first divider at index 2 and the weather tile at
 * index 3, after the first two category tiles.
 */
private const val kPowerStripMaxColumns = 1
private const val kFirstDividerPosition = (kPowerStripMaxColumns + 1)
private const val kWeatherPosition = (kFirstDividerPosition + 1)

class PowerStripFragment : Fragment(),
    RefreshAlertsListener {
    private val viewModel: HomeScreenViewModel by activityViewModels()
    // Index where the subscriptions section is or will be inserted; alert insertions and removals
    // above it shift it by one.
    private var subscriptionPos: Int = 0
    private val kTag = PowerStripFragment::class.java.simpleName
    private val kLiveTileAlertId = "${kTag}.LIVE_TILE_ALERT_ID"
    private val kContentAlertId = "${kTag}.CONTENT_ALERT_ID"

    private lateinit var adapter: PreparingStreamDataAdapter
    private lateinit var contentList: MutableList<StreamData>
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var scrollObserver: RecyclerView.AdapterDataObserver
    private lateinit var contentAlertData: ContentAlertStreamData
    private lateinit var liveTileAlertData: LiveTileStreamData
    private lateinit var streamDataRemover: StreamData.Remover
    private var refreshAlertsBus: RxBus<String>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.fragment_power_strip, container, false)
        recyclerView = layout.findViewById(R.id.fragment_power_strip_recycler_view)
        layoutManager = GridLayoutManager(requireContext(), kPowerStripMaxColumns)
        // Keep the list pinned to the top when items are inserted at the first visible position
        scrollObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                if (layoutManager.findFirstVisibleItemPosition() == positionStart) {
                    recyclerView.scrollToPosition(positionStart)
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        // Must run before refreshAlerts, because createAdapter creates refreshAlertsBus, which
        // refreshAlerts dereferences with !!.
        adapter = createAdapter()
        recyclerView.adapter = adapter
        // The view model calls back through this listener; onDestroyView clears it only if it
        // still points at this fragment.
        viewModel.refreshAlertsListener = this
        refreshAlerts()
        // The alert data objects below are built with this remover. It calls removeData, so it
        // needs the contentList built in onViewCreated.
        streamDataRemover = StreamData.Remover { streamData -> removeData(streamData) }

        contentAlertData = ContentAlertStreamData(
            streamDataRemover,
            kContentAlertId, MlnJumpUri(SubcategoryType.PUSH)
        )

        liveTileAlertData = LiveTileStreamData(streamDataRemover, kLiveTileAlertId)

        return layout
    }

    // Callback for the alert cells. Data not in the list is ignored; otherwise the item is
    // removed, subscriptionPos moves up by one when the item sat above it, and the adapter gets an
    // immutable snapshot.
    private fun removeData(streamData: StreamData) {
        val pos = contentList.indexOf(streamData)
        if (pos < 0) return
        contentList.removeAt(pos)
        if (pos < subscriptionPos) subscriptionPos--
        adapter.setData(ImmutableList.copyOf(contentList))
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentList = generateContentList()
        // The adapter receives a copy, so later list edits need another setData call to show.
        adapter.setData(ImmutableList.copyOf(contentList))
    }

    override fun onStart() {
        super.onStart()
        // The scroll observer is registered only while the fragment is started and removed again
        // in onStop.
        adapter.registerAdapterDataObserver(scrollObserver)
    }

    override fun onStop() {
        super.onStop()
        adapter.unregisterAdapterDataObserver(scrollObserver)
        adapter.clearHooks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaves a listener registered later by another fragment untouched.
        if (viewModel.refreshAlertsListener === this) {
            viewModel.refreshAlertsListener = null
        }
    }

    // Builds the list from all category tiles, then inserts a top-margin divider at index 2, then
    // the optional weather tile and the subscriptions section, each followed by a divider. With no
    // categories it returns an empty list and registers no subscription observer.
    private fun generateContentList(): MutableList<StreamData> {
        val list = viewModel.categoryList
        val buildList = arrayListOf<StreamData>()
        if (list.isEmpty()) return buildList

        getContentData(buildList, list)
        val showWeather = viewModel.getWeatherVisibility(requireContext())
        addDivider(buildList, kFirstDividerPosition, true)
        val weatherUri = GetWeatherUriUseCase.getCurrentWeatherUri(list)

        // configureWeather returns the index just after the weather block (5, or 3 when weather is
        // hidden), and that becomes subscriptionPos.
        subscriptionPos = configureWeather(showWeather, weatherUri, buildList)
        viewModel.getSubscriptionData(requireContext())?.let { subData ->
            if (subData.dataList.isNotEmpty()) {
                // The trailing divider at subscriptionPos + 1 is what updateSubscriptionsSection
                // later removes together with the section.
                buildList.insertOrAppend(subData, subscriptionPos)
                addDivider(buildList, subscriptionPos + 1)
            }
        }

        viewModel.subscriptionsData.observe(viewLifecycleOwner, Observer {
            updateSubscriptionsSection(it)
        })

        return buildList
    }

    // Reconciles the list with new subscription data. Nothing changes when both the old and new
    // sections are absent, or when the new value equals the existing one and visibility still
    // holds. Otherwise the existing section and its divider are removed, and the new one is
    // inserted at the same index if it is present and visible.
    private fun updateSubscriptionsSection(subscriptionData: ScrollableData?) {
        val existingSubData = contentList.firstOrNull {
            it is ScrollableData
        } as? ScrollableData
        val refreshSubVis = viewModel.refreshSubscriptionVisibility(requireContext())

        if (existingSubData == null && subscriptionData == null
            || (subscriptionData != null && subscriptionData == existingSubData && refreshSubVis)
        ) return

        if (existingSubData != null) {
            subscriptionPos = contentList.indexOf(existingSubData)
            // Removes the subscription cell and the divider that follows it
            contentList.removeAt(subscriptionPos)
            // The divider has shifted down into the section's index, so the same index is removed
            // twice.
            contentList.removeAt(subscriptionPos)
        }
        if (subscriptionData != null && refreshSubVis) {
            contentList.insertOrAppend(subscriptionData, subscriptionPos)
            addDivider(contentList, subscriptionPos + 1)
        }
        adapter.setData(contentList)
        adapter.notifyDataSetChanged()
    }

    // When weather is hidden, returns 3, the index right after the divider at 2. When shown,
    // inserts the tile at 3 and a divider at 4, then returns 5.
    private fun configureWeather(
        showWeather: Boolean, weatherUri: MlnUri?,
        buildList: ArrayList<StreamData>
    ): Int {
        if (!showWeather) return 3
        val streamData = WeatherStreamData(weatherUri, null, null)
        buildList.insertOrAppend(streamData, kWeatherPosition)
        addDivider(buildList, 4)
        return 5
    }

    // Builds the adapter from the stream extensions. Both alert extensions listen to the same
    // refresh bus, and it throws IllegalStateException when the fragment has no context.
    private fun createAdapter(): PreparingStreamDataAdapter {
        val retriever = AppStateManager.getAppData().content
        val settings: SettingRetriever = AppStateManager.getAppData().settings
        val weatherModule = ModuleManager.getWeatherModule()
        val pushModule = ModuleManager.getPushModule()

        val contentAlertService = ContentAlertService(retriever, pushModule.pushManager, true)
        // Null when the setting is absent.
        val liveTileUrl = settings.getSettingForKey("LIVE_TILE_URL").orNull()
        val liveTileAlertService = AppAlertService(
            AppStateManager.getNetworkService(),
            liveTileUrl
        )

        refreshAlertsBus = RxBus.publishBus("Alert refresh bus")

        val sharedPreferences =
            AppStateManager.getSharedPreferences(
                context ?: throw IllegalStateException(
                    "Unable to create adapter for home screen " +
                            "if not already attached to activity"
                )
            )

        val extensions = StreamExtensionBuilder()
            .categoryTile()
            .scrollableCell()
            .contentAlert(contentAlertService, refreshAlertsBus!!.asObservable(), sharedPreferences)
            .liveTileAlert(liveTileAlertService, refreshAlertsBus!!.asObservable())
            .weatherTile(weatherModule, pushModule.pushManager.weatherManager)
            .newsList(retriever)
            .homeScreenBoxAd()
            .homeScreenDivider()
            .createExtensions()
        return PreparingStreamDataAdapter(extensions)
    }

    // Depends on createAdapter having already created the bus.
    override fun refreshAlerts() {
        refreshAlertsBus!!.send("refresh")
    }

    // Inserts the content alert at index 0 and the live tile alert at index 1 when missing,
    // shifting subscriptionPos for each; example: 5 becomes 7 when both are inserted. The adapter
    // is refreshed only on change.
    override fun insertAlerts() {
        var isDataChanged = false

        if (!contentList.contains(contentAlertData)) {
            isDataChanged = true
            contentList.add(0, contentAlertData)
            subscriptionPos++
        }
        if (!contentList.contains(liveTileAlertData)) {
            isDataChanged = true
            contentList.add(1, liveTileAlertData)
            subscriptionPos++
        }

        if (isDataChanged) {
            adapter.setData(ImmutableList.copyOf(contentList))
            adapter.notifyDataSetChanged()
        }
    }

    // Every category becomes a full-width tile with final argument 0, matching the single column.
    private fun getContentData(data: ArrayList<StreamData>, categories: List<Category>) {
        val screenWidth = getScreenWidth(requireActivity())

        for (item in categories) {
            data.add(CategoryTileData.fromCategory(item, screenWidth, true, 0))
        }
    }

    // On API 30 and later, uses the window bounds minus the left and right system-bar insets,
    // counted even when hidden. Older releases use the display metrics width.
    private fun getScreenWidth(activity: Activity): Int {
        val screenWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets

            val insets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars()
            )
            screenWidth = (
                    windowMetrics.bounds.width() - insets.left
                            - insets.right
                    )
        } else {
            val metrics = DisplayMetrics()
            val display = activity.windowManager.defaultDisplay
            display.getMetrics(metrics)
            screenWidth = metrics.widthPixels
        }
        return screenWidth
    }

    // Inserts a wide divider, with the card top margin dimension rounded to pixels when
    // hasTopMargin is set, and 0 otherwise.
    private fun addDivider(list: MutableList<StreamData>, pos: Int, hasTopMargin: Boolean = false) {
        val topMargin = if (hasTopMargin) {
            resources.getDimension(R.dimen.home_screen_card_top_margin).roundToInt()
        } else {
            0
        }
        list.insertOrAppend(HomeScreenDividerData(true, topMargin), pos)
    }
}
