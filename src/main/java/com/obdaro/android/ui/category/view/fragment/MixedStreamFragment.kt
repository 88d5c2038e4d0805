/*
 * Shows a subcategory's articles as a vertical list with dividers, tinted cells, stream ads and a
 * video player that follows scrolling. setupRefreshableView builds the shared extensions,
 * converter and adapter. Then updateRefreshableData converts each batch, places ads through the
 * view-state injector and, on the first load only, scrolls to the article picked by the target
 * URI's filter. The player scroll listener is resumed, paused and released with the fragment. A
 * one-shot layout listener hands the player the first cell once new data is laid out.
 */
package com.obdaro.android.ui.category.view.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.content.mapper.ContentStreamConverter
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.ads.utils.AdPlacer
import com.obdaro.android.ui.ads.utils.ViewStateInjector
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.error.EmptiableListContainer
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.fragments.RefreshableSubcategoryBaseFragment
import com.obdaro.android.ui.video.PlayerScrollListener
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.isActiveFragment
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R
import timber.log.Timber

class MixedStreamFragment : RefreshableSubcategoryBaseFragment() {
    /**
     * Built from the same extensions as the adapter, so only articles with a matching cell type
     * survive conversion.
     */
    private lateinit var converter: ContentStreamConverter
    /**
     * Non-null only between setupRefreshableView and onDestroyView.
     */
    private var playerScrollListener: PlayerScrollListener? = null
    private lateinit var streamAdapter: StreamDataListAdapter
    private lateinit var uri: MlnUri
    private val viewStateInjector = ViewStateInjector()
    /**
     * Cleared by the first updateRefreshableData, so later refreshes do not jump to the target
     * article again.
     */
    private var firstContentLoad = true
    // Hands the first cell to the player once the list has laid out, then detaches itself
    private val layoutChangeListener = View.OnLayoutChangeListener { view, l, t, r, b, oldL, oldT, oldR, oldB ->
        val player = playerScrollListener
        // If any condition fails, the listener stays attached and tries again on the next layout
        // pass.
        if (isActiveFragment && refreshableView.childCount > 0 && player != null) {
            player.startWith(refreshableView.findViewHolderForAdapterPosition(0))
            removeLayoutChangeListener()
        }
    }
    /**
     * Lazy so getString runs only once the fragment has a context; the title also identifies the
     * item in onOptionsItemSelected.
     */
    private val menuTitle by lazy { getString(R.string.notification_settings_menu) }

    private fun removeLayoutChangeListener(): Unit =
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu appears only when the category type equals 5.
        setHasOptionsMenu(category?.type == 5)

        // An already set uri is kept; otherwise it comes from the arguments that newInstance
        // fills, and the cast throws if it is absent.
        if (!::uri.isInitialized) {
            uri = arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item gets no id, so selection is matched by its title.
        menu.add(menuTitle)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity
        return when {
            // Needs an attached activity to build the launch intent; otherwise the base class
            // handles the item.
            activity != null && item.title == menuTitle -> {
                activity.startActivity(AlertsCustomizationActivity.getLaunchIntent(activity,
                    PushType.NEWS))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getLoggingTag() = TAG

    override fun setupRefreshableView(view: RecyclerView) {
        val dividerDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider)!!)
        view.addItemDecoration(dividerDecoration)

        val extensions = StreamExtensionBuilder()
            .articleCells()
            .imageTeaseCells()
            .streamAds(false)
            .createExtensions()

        val streamTintHook = StreamTintHook(tintColor = AppStateManager.getAppThemeTinter().color)

        val listener = PlayerScrollListener(requireContext())
        view.addOnScrollListener(listener)
        playerScrollListener = listener

        // The same extensions instance goes to both converter and adapter so converted data
        // matches the adapter's cells.
        converter = ContentStreamConverter(extensions)

        streamAdapter = StreamDataListAdapter(extensions)
        streamAdapter.addHook(streamTintHook)

        view.adapter = streamAdapter
        view.layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL,
            false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paired with removeObserver in onDestroyView so the injector follows only the current
        // view's lifecycle.
        viewLifecycleOwner.lifecycle.addObserver(viewStateInjector)
    }

    override fun updateRefreshableData(data: List<Article>) {
        // Articles the converter returns null for are dropped.
        val filteredData = data.mapNotNull(converter::convert)

        if (filteredData.size != data.size) {
            Timber.i("Dropping %d articles with un-renderable display formats or click actions (%d articles, %d stream data)",
                data.size - filteredData.size, data.size, filteredData.size)
        }
        // The content error is shown only when every article was dropped; an empty input does not
        // set it here.
        if(filteredData.isEmpty() && data.isNotEmpty()) {
            setError(EmptiableListContainer.ErrorType.CONTENT,false)
        }
        val module = ModuleManager.getAdModule()
        val mediator = module.manager.createStreamMediator(ContextId.CATEGORY,
            AdTargeting.fromSubcategory(subcategory!!, AppStateManager.getDetectedLocation()))
        val placer = AdPlacer.create(module.config, ContextId.CATEGORY)

        // Removing before adding keeps a single registration across repeated refreshes.
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)
        refreshableView.addOnLayoutChangeListener(layoutChangeListener)

        streamAdapter.setData(filteredData)
        streamAdapter.notifyDataSetChanged()
        // Ads are injected only when AdPlacer.create returns a placer.
        placer?.let { viewStateInjector.inject(mediator,refreshableView,placer) }

        if (firstContentLoad) {
            firstContentLoad = false

            // Example: with data [A, B, C] where the converter drops B and the filter matches C at
            // index 2, one convertible article precedes it, so the list scrolls to position 1. A
            // matched article that is itself dropped yields the position of the next kept one.
            val articleFilter = uri.articleFilter
            // Matching runs over the unfiltered list, and the index is then reduced by the articles
            // before it that the converter dropped; with no filter or no match it falls back to 0.
            val targetIndex: Int = (if (articleFilter != null) data.firstOrNull {
                articleFilter.call(it!!)
            } else null)?.let { article -> data.indexOfFirst { it == article } }
                ?.let { index -> data.take(index).count { converter.convert(it) != null } } ?: 0

            // No scroll happens when nothing was renderable.
            if (filteredData.isNotEmpty()) {
                refreshableView.scrollToPosition(targetIndex)
            }
        }
    }

    /**
     * Falls back to UNKNOWN while the subcategory is null.
     */
    override fun getSubcatType() =
        subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun onResume() {
        super.onResume()
        playerScrollListener?.resume()
    }

    override fun onPause() {
        super.onPause()
        playerScrollListener?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The listener is detached from the list before release, then the field is cleared.
        playerScrollListener?.let { listener ->
            refreshableView.removeOnScrollListener(listener)
            listener.release()
        }
        // Covers the case where the layout listener never fired.
        removeLayoutChangeListener()

        playerScrollListener = null
        viewLifecycleOwner.lifecycle.removeObserver(viewStateInjector)
    }

    override fun getRefreshableViewLayoutId() = R.layout.fragment_mixed_stream

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri): MixedStreamFragment {
            val fragment = MixedStreamFragment()
            val args = RefreshableSubcategoryBaseFragment.createArguments(uri)
                ?: Bundle()
            args.putSerializable(EXTRA_TARGET_URI, uri)
            fragment.arguments = args
            return fragment
        }

        private const val TAG = "MixedStreamFragment"
        /**
         * Prefixed with TAG so the key stays distinct from the base class's argument keys.
         */
        private val EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI"
    }
}
