/*
 * Shows a subcategory's articles as a paged vertical stream and keeps one shared video player
 * attached to whichever article is active. Content updates fill an ArticleAdapter that renders
 * HybridArticleViewHolder items through a PagingLayoutManager. Each active-position change updates
 * the view model's active article and URI, moves the PlayerContainer to that article's
 * VideoController and rebuilds the options menu. Player state and orientation changes push the
 * same container into a FullscreenVideoFragment and back, and metered paywall checks can overlay a
 * PaywallFragment. Content and menu callbacks use views and the layout manager that are only set
 * up in onCreateView.
 */
package com.obdaro.android.ui.article.views.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.domain.analytics.model.ArticleScrollMetric
import com.obdaro.android.domain.paywall.PaywallChecker
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.PaywallEvent
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.viewmodel.ArticleStreamViewModel
import com.obdaro.android.ui.article.views.activities.ArticleStream
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter
import com.obdaro.android.ui.article.views.controllers.NativeController
import com.obdaro.android.ui.article.views.controllers.VideoController
import com.obdaro.android.ui.article.views.dialogs.FontSizeSelectionDialogFragment
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.category.view.fragment.SubcategoryContentBaseFragment
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.components.views.GradientBackgroundDecoration
import com.obdaro.android.ui.components.views.PagingLayoutManager
import com.obdaro.android.ui.components.views.ScrimItemDecoration
import com.obdaro.android.ui.navigation.ContentFallbackHandler
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.paywall.view.fragment.PaywallFragment
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.fragment.FullscreenVideoFragment
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.obdaro.paywall.PaywallResponse
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdDynamic
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdInferred
import com.ixrotor.android.mln.kotlin.extensions.getOrientation
import com.ixrotor.android.mln.kotlin.extensions.hasSomeNull
import com.ixrotor.android.mln.kotlin.extensions.isActiveFragment
import com.newssynergy.farm.R
import timber.log.Timber

class ArticleStreamFragment : SubcategoryContentBaseFragment(), PaywallChecker,
    PaywallFragment.PaywallStatusListener,
    FontSizeSelectionDialogFragment.FontSizeChangeListener, FullscreenManagerService.Client {
    /**
     * Always true, so the activity lets this screen rotate; onConfigurationChanged decides whether
     * a rotation becomes fullscreen.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override fun isRotationAllowed(): Boolean = true
    private lateinit var displayOptionStub: ViewStub
    private lateinit var recyclerView: RecyclerView
    private lateinit var paywallRoot: FrameLayout
    private lateinit var overlayShield: View
    /**
     * Built once per view in onCreateView and shared between the inline controllers and the
     * fullscreen fragment; it is null after onDestroyView.
     */
    private var playerContainer: PlayerContainer? = null
    private lateinit var eventListener: Player.Listener
    /**
     * Set by buildFullscreenFrag and cleared by returnToStream, so a non-null value means
     * fullscreen video is open.
     */
    private var fullscreenFragment: FullscreenVideoFragment? = null
    private lateinit var layoutManager: PagingLayoutManager
    /**
     * Records which positions were active and is sent on scrollToArticle and onDestroyView.
     */
    private lateinit var scrollMetric: ArticleScrollMetric

    private val viewModel: ArticleStreamViewModel by viewModels()
    private val articleAdapter = ArticleAdapter()

    /**
     * These match the Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE values used in
     * newConfig.orientation.
     */
    private val kPortraitOrientation = 1
    private val kLandscapeOrientation = 2
    /**
     * Last orientation acted on, so repeated configuration changes in the same orientation do not
     * launch or pop fullscreen again.
     */
    private var currentOrientation = kPortraitOrientation

    /**
     * The layout manager calls this when paging settles on a new article; all the active-article
     * work happens in updateActiveArticle.
     */
    private val articleChangeListener = object : PagingLayoutManager.OnActivePositionChangeListener {
        override fun onActivePositionChanged(position: Int) {
            updateActiveArticle(position)
        }
    }

    /**
     * Autoplay needs the user's ExoUtils setting on and must not follow a paywall denial in this
     * view model.
     */
    @Suppress("ComplexCondition")
    val autoPlay: Boolean
        get() {
            Timber.d("Checking for autoplay")
            return (
                ExoUtils.getAutoPlay(requireContext()) &&
                    !viewModel.isPaywallDenied
                )
        }

    private val activeController: NativeController?
        get() = activeViewHolder?.controller

    /**
     * Looks up the holder at the layout manager's active position; gives null when that position
     * is not laid out or holds another holder type.
     */
    private val activeViewHolder: HybridArticleViewHolder?
        get() {
            val holder = recyclerView.findViewHolderForLayoutPosition(layoutManager.activePosition)
            return holder as? HybridArticleViewHolder
        }

    override fun getSubcatType(): SubcategoryType {
        return subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN
    }

    override fun getLoggingTag(): String = TAG

    /**
     * Throws IllegalStateException rather than returning null when the hosting activity offers no
     * FullscreenManagerService.
     */
    private val Context.fullscreenManager: FullscreenManagerService
        get() = checkNotNull(FullscreenManagerService.Util.getService(this)) {
            "Unable to access FullscreenManagerService. " +
                "Make sure Activity has a Manager, and overrides getSystemService"
        }

    @Suppress("OverridingDeprecatedMember")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(EXTRA_URI, MlnUri::class.java) as MlnUri
        } else {
            arguments?.getSerializable(EXTRA_URI) as MlnUri
        }
        viewModel.activeUri = uri
        // The launch-time autoplay flag only lasts until the first player handoff in
        // setPlayerContainer.
        viewModel.setIsAutoPlayEnabled(arguments?.getBoolean(EXTRA_AUTOPLAY) ?: false)
    }

    /**
     * Builds the recycler, paging layout manager, scroll metric and player container. Everything
     * later in the lifecycle depends on these lateinit fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_article_stream, container, false)
        displayOptionStub = rootView.findViewByIdInferred(R.id.displayOptionStub)
        overlayShield = rootView.findViewByIdInferred(R.id.overlayShield)
        paywallRoot = rootView.findViewByIdInferred(R.id.paywall_root_view)

        val height = rootView.context.dp(150)
        layoutManager = PagingLayoutManager(height, false)
        layoutManager.onActiveChangeListener = articleChangeListener

        val recycler = rootView.findViewByIdInferred<RecyclerView>(R.id.recycler_view)
        recycler.setHasFixedSize(true)
        val backgroundColor = ContextCompat.getColor(inflater.context, R.color.background)
        recycler.addItemDecoration(GradientBackgroundDecoration(backgroundColor))
        recycler.addItemDecoration(ScrimItemDecoration())

        recycler.layoutManager = layoutManager
        recycler.adapter = articleAdapter
        recyclerView = recycler

        scrollMetric = ArticleScrollMetric(subcategory, recyclerView.context)

        // The listener is attached here and removed in onDestroyView before the container is
        // destroyed.
        playerContainer = PlayerContainer.buildContainer(rootView.context)
        eventListener = getEventListener()
        playerContainer?.addListener(eventListener)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMenu()
    }

    /**
     * Restores the active holder's visibility and re-applies the fullscreen or portrait window
     * flags, depending on whether a fullscreen fragment is still open.
     */
    override fun onResume() {
        super.onResume()
        activeViewHolder?.setVisibility(true)
        context?.fullscreenManager?.also { setFullscreen(it, fullscreenFragment != null) }
    }

    override fun onPause() {
        super.onPause()
        activeViewHolder?.setVisibility(false)
    }

    /**
     * The listener is removed first so that destroying the container causes no callbacks. The
     * metric is sent, and then every attached holder is unbound so none of them keeps a player
     * reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        playerContainer?.also { it.removeListener(eventListener) }
        activeViewHolder?.unbind()
        playerContainer?.also { it.destroy() }
        playerContainer = null

        // save/send metric
        scrollMetric.sendMetric()

        recyclerView.allViews().forEach { view ->
            (recyclerView.getChildViewHolder(view) as? HybridArticleViewHolder)?.unbind()
        }
    }

    /**
     * Returns true, consuming the back press, only while fullscreen is open. The fragment's own
     * tag picks the landscape or portrait exit path in returnToStream.
     */
    fun onBackPressed(): Boolean {
        fullscreenFragment?.also { fragment ->
            returnToStream(fragment.getTAG()!!)
            return true
        }
        return false
    }

    /**
     * Reacts only when this fragment is active, not stopped and not already inside this handler.
     * The configuring flag guards against re-entry from fullscreen transitions started here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (!isActiveFragment) return
        if (viewModel.configuring) return
        if (viewModel.stopped) return

        viewModel.configuring = true
        val orientation = activity?.getOrientation()
        val display: Display?
        display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireContext().display
        } else {
            val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            windowManager?.defaultDisplay
        }

        // Rotation sensors stay on while the player wants to play or the new configuration is
        // landscape.
        context?.fullscreenManager?.also { manager ->
            val sid = subcategory.id
            val playing = playerContainer?.player?.playWhenReady ?: false
            manager.useRotationSensors(sid, playing || (newConfig.orientation == kLandscapeOrientation))
        }

        // Portrait needs all three signals to agree: the new config, the activity orientation and
        // a display rotation of ROTATION_0. Portrait then pops any open fullscreen.
        if (
            newConfig.orientation == kPortraitOrientation &&
            orientation == kPortraitOrientation &&
            display?.rotation == Surface.ROTATION_0
        ) {
            if (currentOrientation != kPortraitOrientation) {
                currentOrientation = kPortraitOrientation
                if (fullscreenFragment != null) {
                    returnToStream(PlayerActivity.FULLSCREEN_TAG)
                }
            }
        } else if (
            newConfig.orientation == kLandscapeOrientation &&
            orientation == kLandscapeOrientation &&
            display?.rotation != Surface.ROTATION_0
        ) {
            if (currentOrientation != kLandscapeOrientation) {
                currentOrientation = kLandscapeOrientation
                if (fullscreenFragment != null) {
                    returnToStream(PlayerActivity.VIDEO_TAG)
                }
                launchFullscreen(true)
            }
        }
        super.onConfigurationChanged(newConfig)
        viewModel.configuring = false
    }

    /**
     * Wraps the deprecated two-argument callback so player state reaches onPlayerStateChangedCall.
     */
    private fun getEventListener(): Player.Listener {
        return object : Player.Listener {
            @Deprecated("Use onPlayerStateChanged instead")
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                onPlayerStateChangedCall(playWhenReady, playbackState)
            }
        }
    }

    @Suppress("NestedBlockDepth")
    private fun onPlayerStateChangedCall(playWhenReady: Boolean, playbackState: Int) {
        if (hasSomeNull(context, subcategory)) {
            return
        }
        var hideAtMs = 0
        val navbarScoperId: Int
        val inhibit: Boolean
        val manager = requireContext().fullscreenManager
        // Sensors stay on while the player wants to play or the screen is already fullscreen.
        manager.useRotationSensors(
            subcategory.id, playWhenReady || manager.isFullscreen
        )
        if (playWhenReady && playbackState == Player.STATE_READY && isActiveFragment) {
            navbarScoperId = R.id.exo_pause
            hideAtMs = 4000
            inhibit = true
        } else if (!playWhenReady || playbackState == Player.STATE_ENDED && isActiveFragment) {
            navbarScoperId = R.id.exo_play
            inhibit = false
        } else {
            return
        }
        manager.keepScreenOn(subcategoryId, inhibit)
        playerContainer?.controller?.also { navbarScoper ->
            navbarScoper.setShowTimeoutMs(hideAtMs)
            navbarScoper.findViewByIdDynamic<View>(navbarScoperId).visibility = View.VISIBLE
        }
    }

    /**
     * Registers with the hosting activity's MenuHost, so the menu callbacks go through the two
     * action methods below.
     */
    private fun setupMenu() {
        val component: MenuHost = requireActivity() as MenuHost // NOSONAR
        component.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) =
                    onCreateMenuAction(menu, menuInflater)
                override fun onMenuItemSelected(menuItem: MenuItem) = onMenuItemSelectedAction(menuItem)
            }
        )
    }

    private fun onCreateMenuAction(menu: Menu, inflater: MenuInflater) {
        // Inflates nothing until the view exists and an article is active; updateActiveArticle
        // calls invalidateOptionsMenu to rebuild it later.
        if (!::recyclerView.isInitialized || viewModel.activeArticle == null) {
            return
        }
        inflater.inflate(R.menu.article_menu, menu)
        val color: Int = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        val shareItem = menu.findItem(net.nativo.sdk.R.id.share)
        // Share is hidden when the active article has no share data.
        shareItem.isVisible = viewModel.activeArticle?.let { Articles.hasShareData(it) } ?: false
        shareItem.setIcon(AppThemeTinter.colorizeDrawable(shareItem.icon!!, color))
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val changeFontSizeItem = menu.findItem(R.id.changeFontSize)
        changeFontSizeItem.setIcon(AppThemeTinter.colorizeDrawable(changeFontSizeItem.icon!!, color))
        changeFontSizeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    /**
     * Consumes every item, including ids not listed in the when.
     */
    private fun onMenuItemSelectedAction(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.finish()
            R.id.changeFontSize -> showFontSizeOverview()
            net.nativo.sdk.R.id.share -> shareCurrentArticle()
        }
        return true
    }

    override fun onContentUpdated() {
        // Keeps only articles whose own content URI filter accepts them; articles without a filter
        // are dropped.
        val articles: List<Article> = contentArticles.filter { article: Article ->
            val filter = article.clickAction.contentUri.articleFilter
            filter?.call(article) ?: false
        }.toList()

        // When the launch URI targets an article, the stream starts at the first match. Example:
        // filtered [A, B, C] with the filter matching B gives start 1. No match sends the activity
        // to the fallback handler, and the adapter is left unchanged.
        val start = if (articles.isNotEmpty() && null != viewModel.activeUri.articleFilter) {
            findStart(articles).takeIf { it >= 0 } ?: run {
                activity?.let { activity -> ContentFallbackHandler.handleMissingContent(activity) }
                return
            }
        } else {
            0
        }
        articleAdapter.setData(articles, subcategory)
        articleAdapter.notifyDataSetChanged() // not very efficient, but it works

        // Scrolls to start only on the first content load. The open event and screen-view tracking
        // are sent at most once per view model.
        if (viewModel.firstsContentLoad) {
            viewModel.firstsContentLoad = false
            layoutManager.scrollToPosition(start)

            if (!viewModel.hasSentArticleOpenMetric) {
                viewModel.hasSentArticleOpenMetric = true
                val manager = MLNSession.getExistingInstance(requireContext())
                manager.recordEvent(manager.eventFactory.createArticleSetOpenEvent(category, subcategory))

                TrackEventUseCase().invoke(
                    CustomEventDataMapper.mapArticleScreenView(category.name, subcategory.name)
                )
            }
        }
    }

    /**
     * Any load failure goes to the same fallback handling as a missing target article.
     */
    override fun onContentUpdateError() {
        Timber.e("Content update Error for subcat:$subcategoryId")
        activity?.let { ContentFallbackHandler.handleMissingContent(it) }
    }

    /**
     * Moves the single player container to the new controller. The previous controller drops it
     * and playback stops first, so two controllers never share it at once. The same controller
     * again is a no-op.
     */
    private fun setPlayerContainer(newController: VideoController?) {
        if (newController == viewModel.activeVideoController) return
        viewModel.activeVideoController?.removePlayer()
        playerContainer?.player?.also { it.stop() }
        viewModel.activeVideoController = newController
        playerContainer?.let { playerContainer ->
            viewModel.activeVideoController?.setPlayerContainer(
                playerContainer, viewModel.shouldAutoPlay(), false
            )
        }
        // Clearing it here limits the EXTRA_AUTOPLAY value to the first controller that receives
        // the container.
        viewModel.setIsAutoPlayEnabled(false)
    }

    /**
     * Sets fullscreen window flags, then prepares a FullscreenVideoFragment around the shared
     * container. Portrait mode gets the video height and width (0 without a video controller) and
     * VIDEO_TAG; landscape gets FULLSCREEN_TAG.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {
        val manager = context?.fullscreenManager
        val controller = activeController as? VideoController?
        val container = playerContainer
        if (manager == null || container == null) {
            Timber.w("Unable to build FullscreenFragment: manager:$manager, playerContainer:$container")
            return
        }
        manager.also { setFullscreen(it, true) }
        fullscreenFragment = FullscreenVideoFragment().also {
            if (!forLandscape) {
                it.setPlayerSize(controller?.videoHeight ?: 0, controller?.videoWidth ?: 0)
                it.setTAG(PlayerActivity.VIDEO_TAG)
            } else {
                it.setTAG(PlayerActivity.FULLSCREEN_TAG)
            }
            it.setTitle(controller?.title)
            it.setPlayer(container)
            it.setShareData(controller?.shareData)
        }
    }

    /**
     * Restarts media on the active video controller and points the open fullscreen fragment at the
     * container, title, share data and ad view bits.
     */
    private fun updateFullscreenFrag() {
        val controller = activeController as? VideoController
        val container = playerContainer
        if (container == null) {
            Timber.e("unable to update fullscreen fragment, no playerContainer available.")
            return
        }
        controller?.playMedia()
        fullscreenFragment?.let { frag ->
            frag.setTitle(controller?.title)
            frag.setPlayer(container)
            frag.setShareData(controller?.shareData)
            controller?.let { c -> frag.setAdViewBits(c.adViewBits) }
        }
    }

    /**
     * Entering turns on fullscreen UI flags and rotation sensors; leaving clears the flags and
     * forces portrait until the user rotates. Both are keyed by subcategoryId.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        if (fullscreen) {
            manager.also { it.setFullscreenUiFlags(subcategoryId, true) }
            manager.also { it.useRotationSensors(subcategoryId) }
        } else {
            manager.also { it.setFullscreenUiFlags(subcategoryId, false) }
            manager.also { it.forcePortraitTillRotate(subcategoryId) }
        }
    }

    /**
     * Adds the fragment into R.id.container with a back stack entry named by its tag, so
     * returnToStream's popBackStackImmediate removes it. removePrev and removeNext depend on the
     * immediate execution.
     */
    fun launchFullscreen(forLandscape: Boolean) {
        buildFullscreenFrag(forLandscape)
        val controller = activeController as? VideoController
        if (activity == null) return

        val fragTag = if (forLandscape) PlayerActivity.FULLSCREEN_TAG else PlayerActivity.VIDEO_TAG
        // The inline controls are hidden while the fullscreen fragment shows the same player.
        controller?.also { it.showController(false) }
        fullscreenFragment
            ?.also { controller?.also { c -> it.setAdViewBits(c.adViewBits) } }
            ?.let { frag ->
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, frag, fragTag)
                    .addToBackStack(fragTag)
                    .commit()
                // force fragment to commit immediately
                requireActivity().supportFragmentManager.executePendingTransactions()
                frag.removePrev()
                frag.removeNext()
            }
    }

    @Suppress("NestedBlockDepth")
    fun returnToStream(fragTag: String) {
        val manager = context?.fullscreenManager
        if (!isActiveFragment || viewModel.stopped || manager == null) {
            Timber.d("unable to return to stream: isActiveFragment=$isActiveFragment: stopped=${viewModel.stopped}")
            return
        }
        manager.also { setFullscreen(it, false) }

        // After landscape fullscreen, the stream is scrolled back to the active position if the
        // device is not yet portrait, so the paged layout lines up again.
        if (fragTag == PlayerActivity.FULLSCREEN_TAG) {
            if (this@ArticleStreamFragment.context?.getOrientation() != kPortraitOrientation) {
                layoutManager.scrollToPosition(layoutManager.activePosition)
            }
        }

        // Pops the top back stack entry, which launchFullscreen added for the fullscreen fragment.
        activity?.supportFragmentManager?.popBackStackImmediate()

        fullscreenFragment?.removeAdViewBits()
        fullscreenFragment = null
        // By now fullscreenFragment is null, so resumeMedia only hands the container back to the
        // inline controller.
        resumeMedia()
    }

    /**
     * Gives the container back to the active video controller, passing whether it was playing, and
     * refreshes fullscreen if one is still open.
     */
    private fun resumeMedia() {
        val container = playerContainer
        if (container == null || context == null) {
            Timber.w("playerContainer is null in resume media")
            return
        }
        val controller = activeController as? VideoController
        controller?.resumeMedia(container, container.playing())

        if (fullscreenFragment != null) {
            updateFullscreenFrag()
        }
    }

    override fun onFontSizeChanged(sizeIndex: Int) {
        // The stored index is clamped to 0..4; for example, 7 is stored as 4 and -1 as 0.
        Persistence.setArticleFontSizeIndex(
            AppStateManager.getSharedPreferences(requireContext()),
            MathUtils.clamp(
                sizeIndex,
                0,
                4
            )
        )

        // Only holders attached to the recycler right now are updated.
        recyclerView.allViews()
            .forEach {
                (recyclerView.getChildViewHolder(it) as? HybridArticleViewHolder)
                    ?.setFontSize(sizeIndex)
            }
    }

    /**
     * Returns null when no paywall applies (none, disabled, or unmetered subcategory), false when
     * access is allowed, and true when the meter denies and the paywall is shown.
     */
    override fun checkPaywall(id: String): Boolean? {
        val manager = MLNSession.getExistingInstance(requireContext())
        val paywall = manager.paywall ?: return null

        if (paywall.status == null ||
            !paywall.status.isPaywallEnabled
        ) return null
        if (!subcategory.isMetered) {
            Timber.d("Paywall does not meter subcategory %s", subcategory.name)
            return null
        }

        val response = paywall.requestItemAccess(id)

        // Meter status is shown on the activity only for users the paywall does not report as
        // authorized.
        if (!paywall.status.isUserAuthorized) {
            val stream = activity as? ArticleStream
            stream?.showMeterStatus(response.requestResult, response.meterStatus)
        }

        @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
        return when (response.requestResult) {
            null -> {
                Timber.e("Paywall response had null requestResult")
                false
            }
            PaywallResponse.Result.ALLOWED -> {
                Timber.d("Paywall allowed access to already viewed article %s", id)
                false
            }
            PaywallResponse.Result.ALLOWED_BY_METER -> {
                Timber.d("Paywall allowed metered access to article %s", id)
                false
            }
            PaywallResponse.Result.DENIED_BY_METER -> {
                onPaywallDeniedByMeter(manager)
                true
            }
        }
    }

    /**
     * Records and tracks a LIMIT paywall event and overlays a PaywallFragment in
     * paywall_root_view. It sets isPaywallDenied so autoPlay turns false.
     */
    private fun onPaywallDeniedByMeter(manager: MLNSession) {
        manager.recordEvent(
            PaywallEvent(AppStateManager.getClock().instant(), PaywallEvent.Status.LIMIT)
        )
        TrackEventUseCase().invoke(CustomEventDataMapper.mapPaywallEvent(PaywallEvent.Status.LIMIT))
        Timber.d("Paywall meter denied access to %s", id)
        val activity = activity
        val fm = activity?.supportFragmentManager
        fm?.beginTransaction()
            ?.add(R.id.paywall_root_view, PaywallFragment.newInstance())
            ?.commit()
        viewModel.isPaywallDenied = true
    }

    /**
     * Only removes the overlay; isPaywallDenied stays set for this view model.
     */
    override fun onPaywallDismissed(fragment: PaywallFragment) {
        val activity = activity
        val fm = activity?.supportFragmentManager
        fm?.beginTransaction()
            ?.remove(fragment)
            ?.commit()
    }

    /**
     * The metric for the current position is sent before jumping to another index.
     */
    fun scrollToArticle(index: Int) {
        scrollMetric.sendMetric()
        recyclerView.scrollToPosition(index)
    }

    /**
     * Syncs everything tied to the active article: the metric, the view model article, and an
     * activeUri rebuilt with the article guid. It also swaps the player, rebuilds the menu and
     * tells the activity. A null article leaves the activity's current article untouched.
     */
    private fun updateActiveArticle(activePosition: Int) {
        scrollMetric.activePosition(activePosition)
        val article = articleAdapter.getArticle(activePosition)
        Timber.d("Setting active article to position, title: ${layoutManager.activePosition}, ${article?.title}")
        viewModel.activeArticle = article
        viewModel.activeUri = MlnNavUri(categoryId, subcategoryId, viewModel.activeArticle?.guid)
        setPlayerContainer(activeController as? VideoController?)
        activity?.invalidateOptionsMenu()
        if (article != null) {
            val stream = activity as? ArticleStream
            stream?.setCurrentArticle(article)
        }
    }

    /**
     * Opens the dialog at the stored index; the chosen size comes back through onFontSizeChanged.
     */
    private fun showFontSizeOverview() {
        val fontSizeIndex = Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(requireContext()))
        val activity = activity

        activity?.let { act ->
            FontSizeSelectionDialogFragment.create(fontSizeIndex)
                .show(act.supportFragmentManager, "dialog")
        }
    }

    /**
     * Does nothing when no article is active or it has no share data.
     */
    private fun shareCurrentArticle() {
        viewModel.activeArticle
            ?.let { Articles.getShareData(it) }
            ?.also { data ->
                startActivity(MlnUriIntents.shareIntent(requireContext(), data))
            }
    }

    /**
     * Gives the index of the first article that the launch URI filter accepts, or -1 when there is
     * no filter or no match.
     */
    private fun findStart(articles: List<Article>): Int {
        if (viewModel.activeUri.articleFilter == null) {
            return -1
        }
        val indexed = articles.withIndex().find { value ->
            viewModel.activeUri.articleFilter?.call(value.value) ?: false
        }

        return indexed?.index ?: -1
    }

    companion object {
        private const val TAG = "ArticleStreamFragment"
        private const val EXTRA_URI = "ArticleStreamFragment.EXTRA_URI"
        private const val EXTRA_AUTOPLAY = "ArticleStreamFragment.EXTRA_AUTOPLAY"

        /**
         * Starts from the base fragment's subcategory arguments, or an empty Bundle, and adds the
         * URI and autoplay flag read in onCreate.
         */
        @JvmStatic
        fun newInstance(uri: MlnUri, shouldAutoPlay: Boolean): ArticleStreamFragment {
            val fragment = ArticleStreamFragment()

            val args: Bundle = SubcategoryContentBaseFragment.createArguments(uri) ?: Bundle()
            args.putSerializable(EXTRA_URI, uri)
            args.putSerializable(EXTRA_AUTOPLAY, shouldAutoPlay)

            fragment.arguments = args
            return fragment
        }
    }
}
