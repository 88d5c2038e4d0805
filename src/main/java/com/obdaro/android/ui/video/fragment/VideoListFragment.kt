/*
 * Shows a vertical list of video articles for one subcategory and moves a single shared
 * PlayerContainer between its cells. When scrolling stops, the scroll listener picks the most
 * visible video cell and passes it to setPlayerContainer, which records it as currIndex and
 * currView; after new data, a layout-change listener makes the same handoff once.
 * updateRefreshableData reorders the articles so the one matching the URI filter comes first, may
 * put a push-subscription cell at position 0, and requests a pre-roll whose VAST tag goes to the
 * first video cell. Fullscreen is a separate fragment pushed from the menu or on rotation to
 * landscape and popped by returnToStream, while lifecycle callbacks build the player in onResume
 * and destroy it in onStop and onDestroyView.
 */
package com.obdaro.android.ui.video.fragment

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.di.PushModule
import com.obdaro.android.ui.ads.utils.AdPlacer
import com.obdaro.android.ui.ads.utils.ViewStateInjector
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.error.EmptiableListContainer
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.fragments.RefreshableSubcategoryBaseFragment
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.model.VideoData
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.android.ui.video.view.VideoViewHolder
import com.obdaro.android.ui.video.viewmodel.VideoPresenter
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.adapterItemCount
import com.ixrotor.android.mln.kotlin.extensions.isActiveFragment
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R
import java.util.ArrayList
import kotlin.ranges.IntRange
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Used as the logging tag and as the prefix of the argument keys in the companion object.
 */
private const val TAG = "VideoListFragment"

class VideoListFragment : RefreshableSubcategoryBaseFragment(),
        FullscreenManagerService.Client,
        FullscreeningFragment {

    /**
     * Read from the arguments in onCreate. Its articleFilter chooses which article leads the list
     * and which position is current on the first load.
     */
    private lateinit var uri: MlnUri
    /**
     * Set by resume() when currIndex is still -1. Once new data is set, updateRefreshableData
     * checks it and runs prepareForPlayback and resume.
     */
    private var isPlaybackSetupPending = false
    /**
     * The one player shared by all video cells. It is built lazily by getPlayerContainer or
     * onResume, and destroyed and nulled in onStop and onDestroyView, so the next access builds a
     * fresh one.
     */
    private var playerContainer: PlayerContainer? = null
    /**
     * Assigned only in setupRefreshableView. Every method that reads it, including the ad callback
     * and both listeners, depends on that having run.
     */
    private lateinit var streamAdapter: StreamDataListAdapter

    /**
     * Observes the view lifecycle from onActivityCreated to onDestroyView. updateRefreshableData
     * uses it to place stream ads into the list.
     */
    private val viewStateInjector = ViewStateInjector()

    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>
    private lateinit var streamAdMediator: AdMediator<AdResponse.Stream>
    private var adPlacer: AdPlacer? = null
    /**
     * Pre-roll VAST tag kept when the ad response arrives before the adapter has items.
     * setPlayerContainer gives it to the next cell that receives the player, then clears it, so it
     * is used once.
     */
    private var vastUri: Uri? = null
    /**
     * The pending pre-roll request. It is unsubscribed before each new request and in
     * onDestroyView, so at most one request is outstanding.
     */
    private var videoAdSubscription: Subscription? = null

    private val PORTRAIT = Configuration.ORIENTATION_PORTRAIT
    private val LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE
    /**
     * Last orientation that onConfigurationChanged acted on. It starts as portrait, so the first
     * portrait configuration change does nothing until a landscape change has been handled.
     */
    private var currOrientation = PORTRAIT
    /**
     * True while onConfigurationChanged runs, so a nested call during that handling returns at
     * once.
     */
    private var configuring = false
    /**
     * Adapter position of the cell that holds the player, or -1 before any handoff. When
     * hasSubscription is true, position 0 is the subscription cell, so videos start at 1.
     */
    private var currIndex = -1
    /**
     * View holder at currIndex. It can be null while currIndex is valid, and resumeMedia looks it
     * up again in that case.
     */
    private var currView: VideoViewHolder? = null
    /**
     * Non-null only while fullscreen is showing: buildFullscreenFrag creates it and returnToStream
     * clears it. Many methods use it as the fullscreen check.
     */
    private var fullscreenFrag: FullscreenVideoFragment? = null
    /**
     * True after onSaveInstanceState or onStop and false again in onResume. It stops
     * returnToStream and onConfigurationChanged from running fragment transactions once state has
     * been saved.
     */
    private var stopped = false
    /**
     * True when adapter position 0 is the push-subscription cell, which shifts every video
     * position up by one.
     */
    private var hasSubscription = false
    /**
     * Taken from the arguments. It forces autoplay for the first cell that gets the player, and
     * setPlayerContainer then resets it.
     */
    private var playFirstVideoOverride = false

//////////////////////////////////////////////////////////////////////////////////////////////////
// Nested classes
//////////////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        /**
         * Both keys carry the TAG prefix and are read back in onCreate.
         */
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"
        private val EXTRA_PLAY_FIRST_VIDEO_OVERRIDE = "$TAG.EXTRA_PLAY_FIRST_VIDEO_OVERRIDE"
        @JvmStatic
        fun newInstance(uri: MlnUri, playFirstVideoOverride: Boolean): VideoListFragment {
            val fragment = VideoListFragment()
            // Starts from the base class's arguments for the URI, or an empty Bundle if there are
            // none, then adds the URI under this fragment's own key along with the override flag.
            with(SubcategoryBaseFragment.createArguments(uri) ?: Bundle()) {
                putSerializable(EXTRA_TARGET_URI, uri)
                putBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE, playFirstVideoOverride)
                fragment.arguments = this
            }

            return fragment
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////////////////////////////

    private var canFullscreen by changeWatcher(true, this)

    /**
     * Autoplay comes from the ExoUtils setting. It reads false when the fragment has no context,
     * so callbacks that run after detach do not throw.
     */
    val autoPlay: Boolean
        get() = if (context != null) {
            ExoUtils.getAutoPlay(requireContext())
        } else false

//////////////////////////////////////////////////////////////////////////////////////////////////
// Event-handling
//////////////////////////////////////////////////////////////////////////////////////////////////

    private var firstContentLoad = true
    /**
     * Passed to every cell in setPlayerContainer. prepareForPlayback resets it to true.
     */
    private var withAudio = true

    /**
     * Requests one pre-roll and handles the result on the main thread. If the list already has
     * items, the tag goes straight to the first video cell's presenter; otherwise it waits in
     * vastUri. Errors are logged and mapped to Unit, so the chain ends without an error. A
     * NoSuchElementException comes from toSingle when the mediator emits nothing, which means
     * there was no fill.
     */
    private fun requestVideoAd() {
        val context = requireContext()
        videoAdSubscription?.unsubscribe()
        videoAdSubscription = videoAdMediator
                .request(context)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .map { videoAd ->
                    Timber.i("Obtained pre-roll response")
                    if (streamAdapter.itemCount > 0) {
                        // The first video sits after the subscription cell. With hasSubscription
                        // true, the tag goes to getCell(1); otherwise it goes to getCell(0).
                        val itemIndex = if (hasSubscription) 1 else 0
                        val presenter = streamAdapter.getCell(itemIndex).presenter
                        (presenter as? VideoPresenter)?.setVastTag(videoAd.vastTagUri)
                    } else {
                        this.vastUri = videoAd.vastTagUri
                    }
                }.onErrorReturn { error ->
                    when (error) {
                        is NoSuchElementException -> Timber.v("No Ad fill found for pre-roll")
                        else -> Timber.w(error, "Error when attempting to request pre-roll")
                    }
                    Unit
                }.subscribe()
    }

    /**
     * Fires on layouts of the list after data is set or playback is prepared. The first layout
     * that has children and a VideoViewHolder at currIndex pauses the player, hands it to that
     * cell and unregisters the listener, so each registration makes one handoff. If the cell is
     * not laid out yet, the listener stays registered and tries again on the next layout.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _
        ->

        if (currIndex >= 0
                && currIndex < streamAdapter.itemCount
                && refreshableView.childCount > 0) {
            val vh = getVH(currIndex)

            if (vh != null && vh is VideoViewHolder) {
                // Stops playback before the handoff, so whether playback starts again depends only
                // on the autoplay decision in setPlayerContainer.
                getPlayerContainer().player.playWhenReady = false
                setPlayerContainer(currIndex, vh)
                removeLayoutChangeListener()
            } else {

                return@OnLayoutChangeListener
            }
        } else {
            return@OnLayoutChangeListener
        }
    }

    /**
     * Looks the service up from the context. Every caller handles a null result.
     */
    private fun getFullscreenManager(context: Context): FullscreenManagerService? {
        return FullscreenManagerService.Util.getService(context)
    }

    private fun removeLayoutChangeListener() {
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Rotation is always allowed here; onConfigurationChanged decides what a rotation does.
     */
    override fun isRotationAllowed(): Boolean {
        return true
    }

    private fun getVH(adapterPosition: Int): RecyclerView.ViewHolder? {
        return refreshableView.findViewHolderForAdapterPosition(adapterPosition)
    }

    /**
     * Does nothing when the fragment is inactive or detached. When the index changes, the old cell
     * is paused and loses the player; a repeat handoff to the same index skips this step. While
     * fullscreen is open, the skip buttons and the fullscreen content are refreshed to match the
     * new cell.
     */
    private fun setPlayerContainer(newIndex: Int, newViewHolder: VideoViewHolder) {
        if (!isActiveFragment || context == null) {
            return
        }

        // Makes sure the container exists, building it here if needed, before a cell is given it.
        getPlayerContainer()

        val shouldAutoplay = autoPlay || this.playFirstVideoOverride
        // The override is used up here, so only the first handoff after creation gets forced
        // autoplay.
        this.playFirstVideoOverride = false

        if (newIndex != currIndex) {
            currView?.pauseMedia()
            currView?.removePlayer()
        }

        // Tag this cell with the vastUri
        vastUri?.let { uri ->
            streamAdapter.getCell(newIndex).presenter.let { vmPresenter ->
                if (vmPresenter is VideoPresenter) {
                    vmPresenter.setVastTag(uri)
                }
            }
            // Cleared so the same tag is never given to a second cell.
            vastUri = null
        }

        newViewHolder.setPlayerContainer(getPlayerContainer(), shouldAutoplay, withAudio)
        currIndex = newIndex
        currView = newViewHolder

        if (fullscreenFrag != null) {
            configureSkipButtons()
            updateFullscreenFrag()
        }
    }

    /**
     * Works out the current video's place among videos only. For example, with a subscription cell
     * and 4 videos (5 items), currIndex 1 gives frameStreamIndex 0, so previous is disabled, and 0
     * < 5-1-1 = 3, so next is enabled. At currIndex 4 the value is 3, which is not below 3, so
     * next is disabled.
     */
    private fun configureSkipButtons() {
        val offset = if (hasSubscription) 1 else 0
        val frameStreamIndex = currIndex - offset

        if (frameStreamIndex > 0) {
            fullscreenFrag?.enablePrev()
        } else {
            fullscreenFrag?.disablePrev()
        }

        // Both sides count videos only: the subscription cell, when there is one, is taken off the
        // adapter count.
        if (frameStreamIndex < streamAdapter.itemCount - offset - 1) {
            fullscreenFrag?.enableNext()
        } else {
            fullscreenFrag?.disableNext()
        }
    }

    /**
     * Needs the fullscreen manager; without it nothing is built. It sets the fullscreen flags and
     * rotation sensors, then reuses any existing fragment. The menu path passes the current cell's
     * video size and uses VIDEO_TAG, and the landscape path uses FULLSCREEN_TAG. backPressed later
     * gives that tag back to returnToStream.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {
        val context = this.context
        val manager = if (context != null) getFullscreenManager(context) else null

        if (manager != null) {
            setFullscreen(manager, true)

            if (fullscreenFrag == null) {
                fullscreenFrag = FullscreenVideoFragment()
            }
            fullscreenFrag?.let { frag ->
                if (!forLandscape) {
                    frag.setPlayerSize(videoHeight, videoWidth)
                    frag.setTAG(PlayerActivity.VIDEO_TAG)
                } else {
                    frag.setTAG(PlayerActivity.FULLSCREEN_TAG)
                }
                frag.setTitle(videoTitle)
                frag.setPlayer(getPlayerContainer())
                frag.setShareData(shareData)
            }
        } else {
            Timber
                    .w("unable to obtain a FullscreenManager. will not fullscreen")
        }
    }

    /**
     * Called after a handoff or resume while fullscreen is open. It copies the current cell's
     * title, share data and ad views, plus the shared player, into the fullscreen fragment.
     */
    private fun updateFullscreenFrag() {
        currView?.playMedia()
        fullscreenFrag?.setTitle(videoTitle)
        fullscreenFrag?.setPlayer(getPlayerContainer())
        fullscreenFrag?.setShareData(shareData)
        currView?.let { vh ->
            fullscreenFrag?.setAdViewBits(vh.adViewBits)
        }
    }

    /**
     * Entering fullscreen plays the current cell, then turns on fullscreen UI flags and rotation
     * sensors, keyed by subcategoryId. Leaving fullscreen clears the flags and holds portrait
     * until the device is rotated.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        if (fullscreen) {
            currView?.playMedia()
            manager.setFullscreenUiFlags(subcategoryId, true)
            manager.useRotationSensors(subcategoryId)
        } else {
            manager.setFullscreenUiFlags(subcategoryId, false)
            manager.forcePortraitTillRotate(subcategoryId)
        }
    }

    /**
     * Added once to each container when it is built. If the fragment has no manager (for example
     * once detached), the player is destroyed. A finished video advances to the next item only
     * when autoplay is on and the list is not in fullscreen. A pause while the fragment is active
     * lets the screen turn off.
     */
    private val eventListener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val manager = context?.let {
                getFullscreenManager(it)
            }

            if (manager == null) {
                Timber
                        .i("destroying player in listener and returning")
                playerContainer?.destroy()
                return
            }

            if (playbackState == Player.STATE_ENDED && playWhenReady && fullscreenFrag == null
                    && autoPlay) {
                next()
            }
            if (playWhenReady && isActiveFragment) {
                // nothing to do here
            } else if (!playWhenReady && isActiveFragment) {
                manager.keepScreenOn(subcategoryId, false)
            }
        }
    }

    /**
     * Leaves fullscreen. It refuses while inactive, after state has been saved, or when there is
     * no manager. For a landscape-opened fragment, it jumps back to the current cell unless the
     * configuration is already portrait, because onConfigurationChanged scrolls there before
     * calling this in that case. It then pops the fragment, detaches its ad views, clears
     * fullscreenFrag and resumes the current cell.
     */
    fun returnToStream(fragTag: String) {
        val context = this.context
        val manager = if (context != null) getFullscreenManager(context) else null

        if (!isActiveFragment || stopped || manager == null) {
            Timber.d(

                    "unable to return to stream: isActiveFragment()=" + isActiveFragment
                            + ": stopped=" + stopped)

            return
        }

        Timber.e("setting fullscreen false in returnToStream()")
        setFullscreen(manager, false)

        if (fragTag == PlayerActivity.FULLSCREEN_TAG) {

            activity?.resources?.configuration?.let { config ->
                if (config.orientation != PORTRAIT) {
                    scrollToPosition(currIndex, false)
                }
            } ?: run {
                scrollToPosition(currIndex, false)
            }
        }

        // Pops synchronously, so the fragment that launchFullscreen added is gone before
        // fullscreenFrag is cleared.
        activity?.supportFragmentManager?.popBackStackImmediate()
        fullscreenFrag?.removeAdViewBits()
        fullscreenFrag = null
        resumeMedia()
    }

    /**
     * Share data and title come from the cell holding the player and are null when no cell has it.
     */
    val shareData: Shareable.Share?
        get() = currView?.getShareData()

    val videoTitle: String?
        get() = currView?.getTitle()

    /**
     * Reads 0 when no cell holds the player, and videoWidth does the same.
     */
    val videoHeight: Int
        get() {
            if (currView != null) {
                return currView!!.getVideoHeight()
            }

            return 0
        }

    val videoWidth: Int
        get() {
            return currView?.getVideoWidth() ?: 0
        }

    /**
     * Builds the container on first use and attaches the wake-screen listener and eventListener
     * only then, so each container gets each listener once. Autoplay follows the setting only
     * while the fragment is active. If there is no context and no container yet, the non-null
     * assertion throws.
     */
    fun getPlayerContainer(): PlayerContainer {
        if (playerContainer == null && context != null) {
            playerContainer = PlayerContainer.buildContainer(requireContext())
            playerContainer?.player?.let { player ->
                player.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(requireContext(),
                        subcategoryId))
            }

            if (isActiveFragment) {
                playerContainer!!.autoPlay = autoPlay
            } else {
                playerContainer!!.autoPlay = false
            }

            playerContainer?.addListener(eventListener)
        }
        return playerContainer!!
    }

    /**
     * Only the cell holding the player is paused; the container itself is left as it is.
     */
    fun pauseMedia() {
        currView?.pauseMedia()
    }

    /**
     * Unlike getPlayerContainer, this never builds a container; it returns early if none exists.
     * If currView was lost, it finds the holder again from currIndex. It then resumes that cell
     * with the container's current playing state and refreshes fullscreen if open.
     */
    fun resumeMedia() {
        if (!isActiveFragment
                || playerContainer == null
                || context == null) {

            Timber.w(

                    "playerContainer is null in resume media")

            return
        }

        if (currView == null) {
            val recyclerView = refreshableView
            if (currIndex >= 0
                    && currIndex < recyclerView.adapterItemCount) {
                val vh = getVH(currIndex)
                if (vh is VideoViewHolder) {
                    currView = vh
                }
            }
        }

        if (currView != null) {
            currView?.let { vh ->
                vh.resumeMedia(getPlayerContainer(), getPlayerContainer().playing())
            }
        }

        if (fullscreenFrag != null) {
            updateFullscreenFrag()
        }
    }

    /**
     * Out-of-range indices are logged and ignored. A smooth scroll puts the target's top at the
     * top of the list. When the scroll comes to rest, the scroll listener hands the player to the
     * most visible cell. A non-smooth scroll jumps straight to the position.
     */
    private fun scrollToPosition(index: Int, smoothScroll: Boolean = true) {
        if (index < 0 || index >= streamAdapter.itemCount) {
            Timber
                    .d("VideoStream: scrollToPosition(" + "index=" + index + ") -> index " + index + " is invalid")

            return
        }

        if (smoothScroll) {
            val smoothScroller = object : LinearSmoothScroller(refreshableView.context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
            }
            smoothScroller.apply {
                this.targetPosition = index
                refreshableView.layoutManager?.startSmoothScroll(this)
            }
        } else {
            refreshableView.layoutManager?.scrollToPosition(index)
        }
    }

    /**
     * Steps by adapter position; the scroll listener makes the handoff once the scroll settles.
     */
    fun previous() {
        if (currIndex - 1 >= 0) {
            scrollToPosition(currIndex - 1)
        }
    }

    /**
     * At the last item there is nowhere to scroll, so the screen is allowed to turn off instead.
     */
    operator fun next() {
        if (currIndex + 1 < streamAdapter.itemCount) {
            scrollToPosition(currIndex + 1)
        } else {
            getFullscreenManager(requireContext())?.keepScreenOn(subcategoryId, false)
        }
    }

    /**
     * While fullscreen is open, back returns to the list using the fragment's own tag and consumes
     * the press.
     */
    override fun backPressed(): Boolean {
        fullscreenFrag?.let { fs ->
            returnToStream(fs.getTAG())
            return true
        }

        return false
    }

    /**
     * Builds or updates the fullscreen fragment, hides the current cell's controller and moves its
     * ad views across. It then adds the fragment over R.id.container with a back-stack entry named
     * by the tag. Running pending transactions right away makes the fragment exist before
     * configureSkipButtons uses it. If no manager was found and no fragment existed, nothing is
     * added.
     */
    private fun launchFullscreen(forLandscape: Boolean) {
        buildFullscreenFrag(forLandscape)

        activity?.also { ac ->

            val tag =
                    if (forLandscape) PlayerActivity.FULLSCREEN_TAG
                    else PlayerActivity.VIDEO_TAG

            if (currView != null) {

                currView?.let { vh ->
                    vh.hideController()

                    fullscreenFrag?.setAdViewBits(vh.adViewBits)
                }
            }

            fullscreenFrag?.run {
                ac.supportFragmentManager
                        .beginTransaction()
                        .add(R.id.container, this, tag)
                        .addToBackStack(tag)
                        .commit()
            }

            ac.supportFragmentManager.executePendingTransactions()
            configureSkipButtons()
        }
    }

    /**
     * Falls back to UNKNOWN when no subcategory is set.
     */
    override fun getSubcatType(): SubcategoryType {
        return subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN
    }

    override fun getLoggingTag(): String {
        return TAG
    }

    /**
     * Sets up the adapter (subscription, video and stream-ad cells plus a tint hook), the vertical
     * layout, the divider, the scroll-driven handoff and the ad mediators. It has to run before
     * updateRefreshableData, which uses the adapter and mediators.
     */
    override fun setupRefreshableView(view: RecyclerView) {
        // The margin dimension is passed as the second spec of the decoration, with 0 as the
        // first.
        val margin = resources.getDimension(R.dimen.gallery_stream_vertical_padding)
        view.addItemDecoration(
                MarginItemDecoration(
                        MarginItemDecoration.Spec.newSpec(0f),
                        MarginItemDecoration.Spec.newSpec(margin)))

        val extensions = StreamExtensionBuilder()
                .subscriptionCell(true)
                .videoCell()
                .streamAds(true)
                .createExtensions()

        val tinter = StreamTintHook(AppStateManager.appThemeTinter.color)

        streamAdapter = StreamDataListAdapter(extensions).apply {
            addHook(tinter)
        }

        with(refreshableView) {
            isNestedScrollingEnabled = false
            adapter = streamAdapter
            layoutManager = LinearLayoutManager(this@VideoListFragment.context,
                    RecyclerView.VERTICAL,
                    false)
            addItemDecoration(
                    DividerItemDecoration(this@VideoListFragment.context, DividerItemDecoration.VERTICAL)
                            .apply { setDrawable(ContextCompat.getDrawable(
                                    requireContext(), R.drawable.dark_list_divider)!!) })

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // Any scroll movement cancels a pending advance in the container.
                    playerContainer?.cancelNext()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val layoutManager = refreshableView.layoutManager as LinearLayoutManager

                    // Only a settled list picks a cell, so the player is not passed around during
                    // a fling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Uses the fully visible range first. If no item is fully visible, for
                        // example when a cell is taller than the list, it falls back to the partly
                        // visible range.
                        var visibleIndexes = IntRange(
                                layoutManager.findFirstCompletelyVisibleItemPosition(),
                                layoutManager.findLastCompletelyVisibleItemPosition())

                        if (visibleIndexes.first == RecyclerView.NO_POSITION) {
                            visibleIndexes = IntRange(
                                    layoutManager.findFirstVisibleItemPosition(),
                                    layoutManager.findLastVisibleItemPosition())
                        }

                        var play = RecyclerView.NO_POSITION
                        val visRect = Rect()
                        var biggestPercentage = 0.0f

                        for (i in visibleIndexes) {
                            if (i == RecyclerView.NO_POSITION) {
                                break
                            }

                            val currView = layoutManager.findViewByPosition(i)

                            if (currView != null && getVH(i) is VideoViewHolder) {
                                currView.getGlobalVisibleRect(visRect)
                                val top = visRect.height().toFloat()
                                val totalHeight = currView.height.toFloat()
                                // Fraction of the cell that is on screen: 300 visible pixels of a
                                // 600-pixel cell gives 0.5. Because the comparison is strict, the
                                // earlier position wins a tie.
                                val newPercentage = top / totalHeight

                                if (newPercentage > biggestPercentage) {
                                    biggestPercentage = newPercentage
                                    play = i
                                }
                            }

                            if (i == visibleIndexes.last) {
                                break
                            }
                        }

                        Timber.d(

                                "playable index for ${subcategory.name} is $play")

                        // Only VideoViewHolder positions are chosen above, so a found position
                        // leads to a handoff to that cell.
                        if (play != RecyclerView.NO_POSITION) {
                            val vh = getVH(play)
                            if (vh is VideoViewHolder) {
                                setPlayerContainer(play, vh)
                            } else {
                                if (play > currIndex) {
                                    currIndex = play
                                    this@VideoListFragment.scrollToPosition(currIndex + 1)
                                } else {
                                    currIndex = play
                                    this@VideoListFragment.scrollToPosition(currIndex - 1)
                                }
                            }
                        }
                    }
                }
            })
        }

        // Targeting is built from the subcategory and the detected location. The video ad is full
        // screen width by 7/11 of it, so a 1080-pixel width gives an integer height of 687.
        ModuleManager.adModule.let { adModule ->
            val targeting = AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation())
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val adHeight = screenWidth * 7 / 11

            streamAdMediator =
                    adModule.manager.createStreamMediator(ContextId.CATEGORY, targeting)

            videoAdMediator =
                    adModule.manager.createVideoMediator(ContextId.MEDIA, targeting.copy(size = AdTargeting.Size(screenWidth, adHeight)))

            adPlacer = AdPlacer.create(adModule.config, ContextId.CATEGORY)
        }
    }

    /**
     * Keeps the non-null articles that have video media, then rotates the list so the first match
     * for the URI filter comes first. For example, [A, B, C, D] with a filter matching C gives
     * startIndex 2 and the order [C, D, A, B]. With no filter or no match, the order is unchanged.
     */
    override fun updateRefreshableData(data: List<Article>) {
        val articles = data.asSequence().filterNotNull().filter {
            it.hasVideoMedia()
        }.toMutableList()
        val startIndex = uri.articleFilter?.let { filter ->
            articles.withIndex().firstOrNull { filter.call(it.value) }?.index
        } ?: 0

        val latestArticles: MutableList<Article> = ArrayList()
        for (i in startIndex until articles.size) {
            latestArticles.add(articles[i])
        }

        for (i in 0 until startIndex) {
            latestArticles.add(articles[i])
        }

        val videoData = latestArticles.asSequence().map { article ->
            VideoData.newInstance(article, subcategory)
        }.toMutableList()

        // When articles arrived but none had video, a content error is shown and the fullscreen
        // menu is turned off. Empty input takes the other branch.
        if (videoData.isEmpty() && data.isNotEmpty()) {
            canFullscreen = false
            setError(EmptiableListContainer.ErrorType.CONTENT, true)
        } else {
            val pushModule = ModuleManager.pushModule
            val topicManager = pushModule.pushManager.topicManager
            val channelId = subcategory.pushInfo?.channelId

            // Reset on each load, so a subscription cell from an earlier load cannot shift the new
            // positions.
            hasSubscription = false
            // The subscription cell is added only when the channel can be subscribed to and the
            // topic manager has a subscription for it.
            if (PushModule.channelIsSubscribable(pushModule, channelId)) {
                val subscription = topicManager.getSubscription(channelId)
                val channel = if (subscription != null) {
                    subscription.channel as TopicChannel
                } else {
                    null
                }

                if (channel != null) {
                    videoData.add(0, PushTopicData.newInstance(channel))
                    hasSubscription = true
                }
            } else {
                hasSubscription = false
            }

            canFullscreen = true
        }

        val recyclerView = refreshableView

        with(recyclerView) {
            // Removing the listener before adding it keeps it registered only once.
            removeOnLayoutChangeListener(layoutChangeListener)
            addOnLayoutChangeListener(layoutChangeListener)
        }

        with(streamAdapter) {
            setData(videoData)
            notifyDataSetChanged()
        }

        adPlacer?.let { placer ->

            viewStateInjector.inject(streamAdMediator, refreshableView, placer)
        }

        // Only the first load sets the start position. It is the filter match's position in the
        // rotated list, which is 0 whenever a match exists. With a subscription cell, the first
        // video is at 1 and no scroll is made.
        if (firstContentLoad) {
            firstContentLoad = false
            currIndex = uri.articleFilter?.let { filter ->
                latestArticles.firstOrNull { filter.call(it) }?.let { filtered ->
                    latestArticles.withIndex().firstOrNull { it.value == filtered }?.index ?: 0
                }
            } ?: 0
            if (hasSubscription) {
                currIndex = 1
            } else {
                refreshableView.scrollToPosition(currIndex)
            }
        }

        // Handles the case where resume ran before any data existed.
        if (isPlaybackSetupPending) {
            isPlaybackSetupPending = false
            prepareForPlayback()
            resume()
        }
        // Each data update asks for a new pre-roll; requestVideoAd drops any request still
        // pending.
        requestVideoAd()
    }

    /**
     * Marks the fragment as stopped once state is saved, so rotation and return handling run no
     * fragment transactions after that point.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stopped = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currView = null
        setHasOptionsMenu(true)
        // The cast throws if the argument is missing, so the fragment has to come from
        // newInstance.
        uri = arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri
        playFirstVideoOverride = arguments?.getBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE) ?: false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewLifecycleOwner.lifecycle.addObserver(viewStateInjector)
    }

    /**
     * Builds a container if none exists and, only in that case, adds the wake-screen listener and
     * eventListener, matching getPlayerContainer. prepareForPlayback registers the layout listener
     * again. The fullscreen flags are then set according to whether fullscreenFrag exists, before
     * resume() chooses how to restart playback.
     */
    override fun onResume() {
        super.onResume()
        stopped = false

        if (context == null) {
            Timber
                    .w("trying to resume VideoStreamFragment with no context. returning.")

            return
        }

        val built = playerContainer == null
        if (playerContainer == null) {
            playerContainer = PlayerContainer.buildContainer(requireContext())
        }

        if (built) playerContainer?.player?.let { player ->
            player.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(requireContext(),
                    subcategoryId))
        }
        prepareForPlayback()

        playerContainer!!.autoPlay = autoPlay
        if (built) playerContainer?.addListener(eventListener)
        val context = this.context
        val manager = if (context != null) getFullscreenManager(context) else null
        manager?.let { fullscreenManager -> setFullscreen(fullscreenManager, fullscreenFrag != null) }
        resume()
    }

    /**
     * Stops handoffs, pauses the current cell and cancels any pending advance while the fragment
     * is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        removeLayoutChangeListener()
        pauseMedia()
        playerContainer?.cancelNext()
    }

    /**
     * The destroyed container is nulled, so onResume builds a new one with fresh listeners.
     */
    override fun onStop() {
        super.onStop()
        playerContainer?.destroy()
        playerContainer = null
        stopped = true
        if (refreshableView != null) {
            removeLayoutChangeListener()
        }
    }

    /**
     * Undoes what was registered on the view and the player, cancels the pre-roll request and
     * clears the window's keep-screen-on flag.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewLifecycleOwner.lifecycle.removeObserver(viewStateInjector)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        refreshableView.clearOnScrollListeners()
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)

        videoAdSubscription?.unsubscribe()
        videoAdSubscription = null
        playerContainer?.removeListener(eventListener)
        currView?.removePlayer()
        playerContainer?.destroy()
        playerContainer = null
    }

    /**
     * Acts only on a completed orientation change that differs from currOrientation. Portrait
     * needs the new and activity configurations in portrait and the display at rotation 0, and
     * then closes a landscape fullscreen. Landscape needs both configurations in landscape and a
     * display that is not at rotation 0 (or no display). It then closes any menu-opened fullscreen
     * and opens landscape fullscreen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (!isActiveFragment || configuring) {
            return
        }

        if (stopped) {
            return
        }

        configuring = true

        val staleOrientation = activity?.resources?.configuration?.orientation
        val manager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        var display: Display? = manager?.defaultDisplay

        if (newConfig.orientation == PORTRAIT
                && staleOrientation == PORTRAIT
                && display != null
                && display.rotation == Surface.ROTATION_0
                && currOrientation != PORTRAIT) {

            currOrientation = PORTRAIT

            if (fullscreenFrag != null) {
                scrollToPosition(currIndex, false)
                returnToStream(PlayerActivity.FULLSCREEN_TAG)
            }
        } else if (newConfig.orientation == LANDSCAPE
                && staleOrientation == LANDSCAPE
                && (display == null || display.rotation != Surface.ROTATION_0)
                && currOrientation != LANDSCAPE) {

            currOrientation = LANDSCAPE

            if (fullscreenFrag != null) {
                returnToStream(PlayerActivity.VIDEO_TAG)
            }

            launchFullscreen(true)
        }

        // The superclass is called only after the handling above, and then the re-entry guard is
        // cleared.
        super.onConfigurationChanged(newConfig)
        configuring = false
    }

    /**
     * Chooses how to restart playback. In portrait with fullscreen open, it resumes the player
     * where it is. With a known position, it hands the player back to currView, or lets
     * resumeMedia find the holder again.
     */
    private fun resume() {
        if (activity != null
                && activity!!.resources != null
                && activity!!.resources.configuration != null
                && activity!!.resources.configuration.orientation == PORTRAIT
                && fullscreenFrag != null) {

            resumeMedia()
        } else if (currIndex > -1) {
            if (currView != null) {
                setPlayerContainer(currIndex, currView!!)
            } else {
                resumeMedia()
            }
        } else {
            // With no current index the data has not loaded yet. updateRefreshableData calls
            // prepareForPlayback and resume later, once the list exists.
            isPlaybackSetupPending = true
            Timber
                    .w(

                            "unable to resume. Will try later: visible:" + isVisibleToUser + " currIndex:" + currIndex)
        }
    }

    /**
     * Registers the layout listener so the next layout hands the player to currIndex, and it
     * resets the audio flag and autoplay.
     */
    private fun prepareForPlayback() {
        isPlaybackSetupPending = false
        refreshableView.addOnLayoutChangeListener(layoutChangeListener)
        withAudio = true
        playerContainer?.autoPlay = autoPlay
    }

    /**
     * The fullscreen menu is inflated and tinted only while canFullscreen is true.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (canFullscreen) {
            inflater.inflate(R.menu.video_stream_menu, menu)
            val color =
                    ContextCompat.getColor(
                            requireContext(),
                            R.color.colorDarkScreenOnSurface)
            AppThemeTinter.colorizeMenu(menu, color)
        }
    }

    /**
     * The fullscreen button opens the menu-style fullscreen with VIDEO_TAG, and home finishes the
     * activity. The superclass still sees every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fullscreen_button -> launchFullscreen(false)
            android.R.id.home -> activity?.finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Supplies the layout that holds the list.
     */
    override fun getRefreshableViewLayoutId(): Int {
        return R.layout.fragment_video_stream
    }
}
