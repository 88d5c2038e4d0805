/*
 * Shows one video in a fullscreen player, picked from the articles of the subcategory named by the
 * launching URI. onCreate resolves the URI to a subcategory, sets up the view and a first player,
 * restores saved flags into a presenter, and starts a content query whose sorted articles go to
 * that presenter. While attached, from onStart to onStop, the presenter drives the activity
 * through its View callbacks. loadVideo builds a fresh player, may request a VAST ad through the
 * mediator made in onStart, resolves the media type, prepares a media source and records view
 * events. Player and ad listeners keep the screen awake during playback, report ad state to the
 * presenter and show or hide controls, and onDestroy releases subscriptions, the media source,
 * fullscreen state and the player.
 */
package com.obdaro.android.ui.video.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.domain.audio.AudioFocusDispatcher
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.articles.FeedPathProviders
import com.obdaro.android.ui.utils.fullscreen.FullscreenManager
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.fragment.FullscreenVideoViewerPresenter
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.android.ui.video.view.VideoPlayerView.Configuration
import com.obdaro.android.ui.video.view.VideoPlayerView.ControllerVisibilityListener
import com.obdaro.android.ui.video.view.VideoPlayerView.OnControlClick
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.ixrotor.android.mln.content.articleFilter
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.newssynergy.farm.R
import java.io.IOException
import org.threeten.bp.ZonedDateTime
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class FullscreenVideoViewerActivity : CrossSubscribableActivity(),
    FullscreenVideoViewerPresenter.View,
    OnControlClick,
    ControllerVisibilityListener {
    /**
     * Rebuilt on every onStart with targeting from the current subcategory; loadVideo reads it
     * only on the ads path, so it must be set before any such call.
     */
    private lateinit var mediator: AdMediator<AdResponse.Video>
    /**
     * launchingUri and subcategory are set together in setContentFromUri; if that method finishes
     * the activity, both stay unset.
     */
    private lateinit var launchingUri: MlnUri
    private lateinit var subcategory: Subcategory
    private lateinit var playerView: VideoPlayerView

    private lateinit var presenter: FullscreenVideoViewerPresenter
    private lateinit var fullscreenManager: FullscreenManager
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private lateinit var audioFocusDispatcher: AudioFocusDispatcher

    /**
     * Saved under SS_HAS_SENT_MEDIA_OPEN, so the media view event is recorded once per viewer,
     * even when the activity is recreated.
     */
    private var hasSentMediaViewEvent = false
    /**
     * Replaced on each loadVideo; the previous listener is first fed an ended state and then
     * removed from the view.
     */
    private var comscoreEventListener: ComscoreEventRecorder.ComscoreEventListener? = null
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null

    /**
     * All three subscriptions are cancelled and cleared in onDestroy; mediaTypeSubscription holds
     * the media type lookup of whichever load path ran last.
     */
    private var mediaTypeSubscription: Subscription? = null
    private var vastSubscription: Subscription? = null
    private var contentSubscription: Subscription? = null

    private val wakeWatchers: Player.Listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // A null player counts as playing an ad. Player present and not in an ad gives true;
            // in an ad or with no player gives false.
            presenter.updateHasShownAd(!(playerView.player?.isPlayingAd ?: true))
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The screen stays on only while playback is wanted and buffered. READY with
            // playWhenReady false (paused) turns it off, and so does BUFFERING with playWhenReady
            // true.
            playerView.keepScreenOn = playWhenReady && playbackState == Player.STATE_READY
            fullscreenManager.keepScreenOn(FSM_ROOT, playerView.keepScreenOn)
            when (playbackState) {
                Player.STATE_READY -> {
                    playerView.setTimeoutMs(4000)
                    presenter.setPlaying(playWhenReady)
                }
                // On end, the controller timeout is set to 0 and the controller is shown, so the
                // user sees the controls once the video finishes.
                Player.STATE_ENDED -> {
                    playerView.setTimeoutMs(0)
                    playerView.showController()
                }
            }
        }
    }

    /**
     * Passed to the ad builder in loadVideo; a tap on an ad brings up the controls, a skip hides
     * them, and every other ad event is ignored.
     */
    private val adEventListener = AdEventListener { adEvent: AdEvent ->
        when (adEvent.type) {
            AdEventType.TAPPED ->
                playerView.showController()
            AdEventType.SKIPPED ->
                playerView.hideController()
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isExpiring comes from the base activity; when either flag is set, no field is
        // initialised and the rest of setup is skipped.
        if (isFinishing || isExpiring) return

        val content: ContentRetriever = AppStateManager.getAppData().content
        setContentFromUri(content, getUri(intent))
        // setContentFromUri calls finish() when the URI does not resolve. The platform then goes
        // straight to onDestroy without onStart, so onStart never reads the unset lateinit fields.
        if (isFinishing) return

        bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        // FSM_ROOT is the key this activity uses for its fullscreen flags and its keep-screen-on
        // state in FullscreenManager.
        fullscreenManager = FullscreenManager(this).apply {
            reset(FSM_ROOT, false)
            setFullscreenUiFlags(FSM_ROOT, true)
        }

        setContentView(R.layout.activity_fullscreen_video_viewer)
        playerView = findViewById(R.id.player_view)

        // The view is given a first player here; focus handling is bound to that first player, not
        // to ones set later in loadVideo.
        ExoUtils.buildPlayerBits(this, bandwidthMeter).let { (player, selector) -> playerView.setPlayer(player, selector) }
        audioFocusDispatcher = AudioFocusDispatcher(this, playerView.player!!)

        playerView.setSpinnerColor(AppStateManager.getAppThemeTinter().tintFilter())
        playerView.setExitDrawable(applicationContext.findDrawable(R.drawable.ic_close_white))
        playerView.setControlDispatcher(audioFocusDispatcher)
        playerView.setControllerVisibilityListener(this)


        // Restore State
        val hasShownAd = savedInstanceState?.getBoolean(SS_HAS_SHOWN_AD) ?: false
        // The safe cast yields null when there is no saved state or the stored value is not a
        // Video, and the presenter then starts with no current video.
        val currentVideo = savedInstanceState?.getSerializable(SS_CURRENT_VIDEO) as? FullscreenVideoViewerPresenter.Video
        hasSentMediaViewEvent = savedInstanceState != null && savedInstanceState.getBoolean(SS_HAS_SENT_MEDIA_OPEN)

        presenter = FullscreenVideoViewerPresenter(hasShownAd, currentVideo)
        // The query runs only after the presenter exists, because onContentFound passes results
        // straight to it.
        resolveContent(content)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The catch swallows any failure in teardown. After an early return in onCreate, lateinit
        // fields such as fullscreenManager are unset and reading them throws, but the
        // subscriptions and media source above are released before that point.
        try {
            mediaTypeSubscription?.unsubscribe()
            mediaTypeSubscription = null

            vastSubscription?.unsubscribe()
            vastSubscription = null

            contentSubscription?.unsubscribe()
            contentSubscription = null

            mediaSourceObject?.release()
            mediaSourceObject = null

            fullscreenManager.clear()
            playerView.setControlDispatcher(null)

            audioFocusDispatcher.release()

            playerView.destroy(true)
        } catch (ignored: Throwable) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Measured sizes are those of the last layout pass and are 0 before the view's first
        // layout.
        val targeting: AdTargeting = AdTargeting.fromSubcategory(
            subcategory,
            AppStateManager.getDetectedLocation()
        ).copy(size = AdTargeting.Size(playerView.measuredWidth, playerView.measuredHeight))
        mediator = ModuleManager.getAdModule().manager
            .createVideoMediator(ContextId.MEDIA, targeting)
        fullscreenManager.restart()

        // Attaching last means any View callbacks the presenter makes can rely on the mediator and
        // restarted fullscreen state.
        presenter.attach(this)
    }

    override fun onStop() {
        super.onStop()
        // The reverse of onStart: the presenter detaches first, then the ad overlay is cleared and
        // fullscreen handling stops.
        presenter.detach()
        playerView.adViewBits.clearOverlay()
        fullscreenManager.stop()
    }

    /**
     * These three keys are read back in onCreate to rebuild the presenter and the media view flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SS_HAS_SHOWN_AD, presenter.hasShownAd)
        outState.putSerializable(SS_CURRENT_VIDEO, presenter.currentVideo)
        outState.putBoolean(SS_HAS_SENT_MEDIA_OPEN, hasSentMediaViewEvent)
    }

    /**
     * The platform calls this two-argument override only for activities with persistable state;
     * the one-argument override above writes these keys in every case.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean(SS_HAS_SHOWN_AD, presenter.hasShownAd)
        outState.putSerializable(SS_CURRENT_VIDEO, presenter.currentVideo)
        outState.putBoolean(SS_HAS_SENT_MEDIA_OPEN, hasSentMediaViewEvent)
    }

    private fun setContentFromUri(content: ContentRetriever, uri: MlnUri?) {
        // Only the first matching subcategory is used. A null URI, a null result or an empty list
        // all lead to the log-and-finish branch.
        val subcategory = uri?.let { MlnUris.getSubcategory(content, it) }?.firstOrNull()
        if (null == uri || subcategory == null) {
            Timber.w("Unable to start FullscreenVideoViewerActivity: invalid uri %s -> %s", uri, subcategory)
            finish()
            return
        }
        this.launchingUri = uri
        this.subcategory = subcategory
    }

    private fun onContentFound(articles: List<Article>) {
        // The presenter gets every article and a predicate from the launching URI's filter. When
        // the URI has no filter, the call gives null, null == true is false, and no article
        // matches.
        presenter.setContent(articles) { launchingUri.articleFilter?.call(it) == true }
    }

    private fun onContentError(error: Throwable) {
        Timber.e(error, "Error while resolving content")
        finish()
    }

    private fun resolveContent(content: ContentRetriever) {
        contentSubscription?.unsubscribe()
        // Any earlier query is cancelled first. Articles from the augmented feed path are filtered
        // against the current time and sorted by natural order into one list, which is delivered
        // on the main thread; an error logs and closes the viewer.
        contentSubscription = content.getContent(FeedPathProviders.augment(subcategory))
            .articleFilter(ZonedDateTime.now())
            .toSortedList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onContentFound, ::onContentError)
    }

    override fun loadVideo(video: FullscreenVideoViewerPresenter.Video, withAds: Boolean) {
        val context: Context = this
        // Every load builds a new player and track selector, which replace the view's current
        // ones.
        val (player, selector) = ExoUtils.buildPlayerBits(context, bandwidthMeter)
        playerView.hideError()
        playerView.setControlClickListener(this)
        playerView.setPlayer(player, selector)
        playerView.addListener(wakeWatchers)
        // A missing article title shows as an empty title, and the share control appears only when
        // the video has share data.
        playerView.setTitle(video.articleTitle ?: "")
        playerView.isShareShowing = video.shareable != null
        playerView.hideSkip()
        // Reporting STATE_ENDED with playWhenReady false to the old listener marks the previous
        // video as ended before the new player's listener takes over.
        comscoreEventListener?.let {
            it.onPlayerStateChanged(false, Player.STATE_ENDED)
            playerView.removeListener(it)
        }
        comscoreEventListener = ComscoreEventRecorder.ComscoreEventListener(
            context,
            player,
            ComscoreEventRecorder.ComscoreVideoData(video.videoId, video.videoTitle)
        )
        playerView.addListener(comscoreEventListener!!)
        if (mediaTypeSubscription != null) {
            mediaTypeSubscription!!.unsubscribe()
        }
        if (withAds) {
            // The earlier vastSubscription is cancelled here before the reference is replaced.
            vastSubscription?.unsubscribe()
            // toSingle() takes a single ad response. On success, the VAST tag, the ad overlay, the
            // ad event listener and a load-error logger go into an AdBuilder that is later passed
            // to the media source.
            vastSubscription = mediator.request(context).toSingle().subscribe({ response: AdResponse.Video ->
                val builder = ExoUtils.AdBuilder(
                    response.vastTagUri,
                    playerView.adViewBits,
                    adEventListener,
                    object : DefaultVideoAdsListener {
                        override fun onLoadError(
                            windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
                            loadEventInfo: LoadEventInfo,
                            mediaLoadData: MediaLoadData,
                            error: IOException, wasCanceled: Boolean
                        ) {
                            Timber.w("Ad Load Error. " + error.message)
                        }
                    }
                )
                // This lookup is started only once the ad response arrives, so the media source
                // for the ads path is built with the ad builder.
                mediaTypeSubscription = ExoUtils.resolveMediaType(video.url)
                    .subscribe({ type: Int ->
                        mediaSourceObject =
                            ExoUtils.getMediaSourceObject(
                                this@FullscreenVideoViewerActivity,
                                video.url,
                                type, bandwidthMeter, builder
                            )
                        playerView.prepare(mediaSourceObject)
                    }) { throwable: Throwable? ->
                        Timber.w(
                            throwable, "Unable to get sourceObject for video: %s  ad: %s",
                            video.url, response.vastTagUri
                        )
                        // Falls back to playing without ads, which starts a second media type
                        // lookup for the same URL.
                        loadVideoInternal(video.url)
                    }
            }) { throwable: Throwable? ->
                Timber.w(throwable, "Unable to get vast ad.")
                // If the ad request fails, the video still plays without ads; an error from this
                // lookup is logged.
                mediaTypeSubscription = ExoUtils.resolveMediaType(video.url)
                    .subscribe({ type: Int ->
                        mediaSourceObject =
                            ExoUtils.getMediaSourceObject(
                                applicationContext, video.url, type, bandwidthMeter
                            )
                        playerView.prepare(mediaSourceObject)
                    }, { error: Throwable? ->
                        Timber.w(error, "Unable to get sourceObject for video: %s", video.url)
                    })
            }
        } else {
            loadVideoInternal(video.url)
        }
        val session = MLNSession.getExistingInstance(context)
        val parent: Category = subcategory.parent
        // The event label falls back from article title to video title to the URL, so it is never
        // null.
        if (!hasSentMediaViewEvent) {
            hasSentMediaViewEvent = true
            session.recordEvent(
                session.eventFactory.createMediaViewEvent(
                    parent.name,
                    subcategory.name,
                    video.articleTitle ?: video.videoTitle ?: video.url,
                    video.url,
                    MediaItem.MediaType.VIDEO
                )
            )
        }
        // Unlike the media view event, this open event is tracked on every load, and its title may
        // be null when both titles are missing.
        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapVideoOpenEvent(
                video.url, video.articleTitle ?: video.videoTitle,
                parent.name, subcategory.name
            )
        )
    }

    /**
     * Used for loads without ads and as the fallback when the media type lookup on the ads path
     * fails. It builds the source with no ad builder.
     */
    private fun loadVideoInternal(videoUrl: String) {
        // A failed media type lookup is logged and leaves the player unprepared.
        mediaTypeSubscription = ExoUtils.resolveMediaType(videoUrl)
            .subscribe({ type: Int ->
                mediaSourceObject =
                    ExoUtils.getMediaSourceObject(
                        applicationContext, videoUrl, type, bandwidthMeter
                    )
                playerView.prepare(mediaSourceObject)
            }) { throwable: Throwable? ->
                Timber.w(throwable, "Unable to get sourceObject for video: %s", videoUrl)
            }
    }

    /**
     * Audio focus is cleared before the player is destroyed and any error state is hidden, leaving
     * the view empty for the next loadVideo.
     */
    override fun unloadVideo() {
        audioFocusDispatcher.clear()
        playerView.destroy(true)
        playerView.hideError()
    }

    override fun enablePlayingLocks(enable: Boolean) {
        // Writes the same FSM_ROOT keep-screen-on state that wakeWatchers sets on each player
        // state change.
        fullscreenManager.keepScreenOn(FSM_ROOT, enable)
    }

    override fun endView() {
        finish()
    }

    override fun share(shareData: Shareable.Share) {
        startActivity(MlnUriIntents.shareIntent(this, shareData))
    }

    override fun onControlClick(control: OnControlClick.Control) {
        when (control) {
            OnControlClick.Control.SHARE -> presenter.shareVideo()
            OnControlClick.Control.EXIT_FULLSCREEN -> finish()
            else -> {
            }
        }
    }

    override fun onShowController() {
        // A null player is not treated as playing an ad, so it gets the VOD_FULLSCREEN layout.
        val configuration = if (playerView.player?.isPlayingAd == true) {
            Configuration.AD
        } else {
            Configuration.VOD_FULLSCREEN
        }
        playerView.hideSkip()
        playerView.setViewConfiguration(configuration)
    }

    override fun onHideController() {}
    /**
     * Returns null when the extra is missing or is not an MlnUri, and setContentFromUri then
     * finishes the activity.
     */
    private fun getUri(intent: Intent): MlnUri? {
        return intent.getSerializableExtra(EXTRA_TARGET_URL) as? MlnUri
    }

    companion object {
        private const val FSM_ROOT = "root_activity"
        private const val SS_HAS_SHOWN_AD = "SS_HAS_SHOWN_AD"
        private const val SS_CURRENT_VIDEO = "SS_CURRENT_VIDEO"
        private const val SS_HAS_SENT_MEDIA_OPEN = "SS_HAS_SENT_MEDIA_OPEN"
        private const val EXTRA_TARGET_URL = "FullscreenVideoViewerActivity.EXTRA_TARGET_URL"
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent {
            return Intent(context, FullscreenVideoViewerActivity::class.java)
                .putExtra(EXTRA_TARGET_URL, uri)
        }
    }
}
