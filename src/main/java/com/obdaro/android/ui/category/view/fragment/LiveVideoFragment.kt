/*
 * Shows a live video stream and, for channels that accept push alerts, a switch that subscribes to
 * or unsubscribes from that channel. Arguments set by newInstance carry the stream URL, still
 * image, channel id and display name, which onCreateView reads into fields. The lifecycle must run
 * in order: onCreateView builds the views, onStart creates a fresh player and starts loading the
 * stream, onStop detaches and drops that player, and onDestroyView cancels every pending Rx
 * subscription. Fullscreen follows device orientation, the player's exit control and the back
 * button, all routed through setFullscreen and the shared FullscreenManagerService.
 */
package com.obdaro.android.ui.category.view.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.di.PushModule
import com.obdaro.android.domain.audio.AudioFocusDispatcher
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.fragment.FullscreeningFragment
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.material.materialswitch.MaterialSwitch
import com.ixrotor.android.mln.kotlin.extensions.findOptionalView
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdOrThrow
import com.ixrotor.android.mln.kotlin.extensions.isActiveFragment
import com.newssynergy.farm.R
import java.io.IOException
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class LiveVideoFragment : SubcategoryContentBaseFragment(), VideoPlayerView.OnControlClick,
    FullscreenManagerService.Client, FullscreeningFragment, Subscribable {

    // On an ad load failure, fall back to preparing the content without ads
    private val adsListener: MediaSourceEventListener = object : DefaultVideoAdsListener {
        // Only AdLoadException is handled; other load errors fall through unhandled. The stored
        // mediaSourceObject is re-attached to the current player and prepared again, honoring the
        // autoplay preference, and nothing happens if no source object was ever built.
        override fun onLoadError(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                mediaSourceObject?.let { sourceObject ->
                    sourceObject.setPlayer(player)
                    playerView?.let { it.prepare(sourceObject, ExoUtils.getAutoPlay(it.context)) }
                }
            }
        }
    }
    /**
     * Null when the layout lacks the player view; every player step below is then skipped.
     */
    private var playerView: VideoPlayerView? = null

    /**
     * Assigned only when the channel is subscribable, so any code that touches it must run only in
     * that case.
     */
    private lateinit var subscriptionSwitch: MaterialSwitch
    private var optTextView: TextView? = null
    private var topicNameView: TextView? = null
    private var audienceId: String? = null
    private var audienceName: String? = null

    /**
     * Last subscription state read from the push layer.
     */
    private var subscribed = false
    /**
     * Watches push-manager updates after a user toggle; a new toggle replaces it.
     */
    private var subscription: Subscription? = null

    /**
     * Rebuilt on each onStart and cleared on onStop, so it is null while the fragment is stopped.
     */
    private var player: ExoPlayer? = null
    private lateinit var stillUrl: String
    /**
     * Starts true, so playback begins muted; the value survives stop and start because onStart
     * applies it to each new player.
     */
    private var isMuted = true

    private var audioControlDispatcher: AudioFocusDispatcher? = null
    private var adSubscription: Subscription? = null
    private var mediaTypeSubscription: Subscription? = null
    /**
     * Last source built by getMediaSource, kept so the ad-error listener can prepare it again.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>

    /**
     * Looked up on every access; throws if the service is unavailable, and requireContext throws
     * if the fragment is detached.
     */
    private val fullscreenManager: FullscreenManagerService
        get() = FullscreenManagerService.Util.getService(requireContext())
            ?: throw IllegalStateException("Unable to access FullscreenManagerService")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = inflater.context
        // Created here and passed to ExoUtils.buildPlayerBits on each onStart.
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        // Missing still URL falls back to the app's default video still.
        stillUrl = arguments?.getString(STILL_URL) ?: context.getString(R.string.default_video_still)
        audienceId = arguments?.getString(AUDIENCE_ID)
        audienceName = arguments?.getString(AUDIENCE_NAME)

        val pushModule = ModuleManager.pushModule
        val view = inflater.inflate(R.layout.video_fragment, container, false)

        // Setup the top container for ui to control the subscription state
        val subscriptionTopper: View = view.findViewByIdOrThrow<View>(R.id.subscription_topper)
        // The whole subscription bar is hidden unless the push module reports this channel id as
        // subscribable.
        if (PushModule.channelIsSubscribable(pushModule, audienceId)) {
            subscriptionTopper.visibility = View.VISIBLE
            topicNameView = subscriptionTopper.findOptionalView<TextView>(R.id.topic_name)?.also {
                it.text = audienceName
                it.setTextColor(ContextCompat.getColor(context, net.nativo.sdk.R.color.white))
            }

            optTextView = subscriptionTopper.findOptionalView<TextView>(R.id.opt_text)

            subscriptionSwitch = subscriptionTopper.findViewByIdOrThrow<MaterialSwitch>(R.id.deally_bop).also {
                // Every check change updates the accessibility description and asks the push layer
                // for the new state.
                it.setOnCheckedChangeListener { _, isChecked ->
                    it.contentDescription = if (isChecked) context.getString(R.string.cd_push_alerts_enabled) else context.getString(
                        R.string.cd_push_alerts_disabled)
                    setDesiredSubscriptionState(context, isChecked)
                }
            }
            subscriptionSwitch.let {

                // White when checked, light gray otherwise
                val thumbStates = arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                )
                // ColorStateList takes the first state set that matches, and the empty set matches
                // every state, so it must stay last as the default.
                val thumbColor = intArrayOf(
                    Color.WHITE,
                    Color.LTGRAY
                )
                val thumbTint = ColorStateList(thumbStates, thumbColor)

                val trackStates = arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                )
                val trackColor = intArrayOf(
                    Color.WHITE,
                    Color.LTGRAY
                )
                val trackTint = ColorStateList(trackStates, trackColor)


                it.thumbTintList = thumbTint
                // Alpha 112 of 255 makes the track roughly 44 percent opaque over the same white
                // or gray as the thumb.
                it.trackTintList = trackTint.withAlpha(112)
            }

            // Puts the switch in the current subscription state once the listener is already
            // attached.
            getSubscriptionState(inflater.context)

        } else {
            subscriptionTopper.visibility = View.GONE
        }

        playerView = view.findOptionalView<VideoPlayerView>(R.id.video_player)?.also {
            it.setSpinnerColor(AppStateManager.appThemeTinter.tintFilter())
            // Start in the inline layout, so the control shows the enter-fullscreen icon.
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_fullscreen)!!
            it.setExitDrawable(drawable)
            it.setControlClickListener(this)
            it.setViewConfiguration(VideoPlayerView.Configuration.LIVE)
        }

        return view
    }

    override fun onDestroyView() {
        // Cancels pending ad, media-type and push work so no callback reaches a view that is being
        // destroyed.
        adSubscription?.unsubscribe()
        adSubscription = null
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        subscription?.unsubscribe()
        subscription = null
        playerView?.destroy(true)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The stream URL is required; a fragment built without it fails here.
        val videoUrl = arguments?.getString(URL)
            ?: throw IllegalStateException("Cannot start video with null video url")
        playerView?.let { playerView ->
            context?.let { context ->
                val (exoPlayer, trackSelector) = ExoUtils.buildPlayerBits(context, bandwidthMeter)
                player = exoPlayer
                audioControlDispatcher = AudioFocusDispatcher(context, exoPlayer)
                // Adds the wake-screen-on-play listener for this subcategory.
                exoPlayer.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context,
                    subcategoryId))
                playerView.setPlayer(exoPlayer, trackSelector)
                playerView.setControlDispatcher(audioControlDispatcher)
                // Applies the saved mute state, which is lost along with the previous player.
                playerView.setMute(isMuted)
                val autoPlay: Boolean = ExoUtils.getAutoPlay(context)
                // Without autoplay only the still image is shown; a tap unmutes and loads the
                // stream with play requested. Neither path requests an ad, because a null VAST URI
                // is passed.
                if (!autoPlay) {
                    playerView.setStillImage(stillUrl)
                    playerView.setStillClickListener(View.OnClickListener {
                        playerView.setMute(false)
                        getMediaSource(playerView, videoUrl, null, true)
                    })
                } else {
                    getMediaSource(playerView, videoUrl, null, autoPlay)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending media-type lookup so it cannot prepare the view after its player has
        // been removed.
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        playerView?.let {
            it.setControlDispatcher(null)
            audioControlDispatcher?.clear()
            it.removePlayer(true)
        }
        player = null
    }

    override fun onResume() {
        super.onResume()

        val context = context
        if (context == null) {
            playerView?.setTimeoutMs(0)
            playerView?.showController()
        } else {
            val manager = fullscreenManager
            // A fragment resumed while the device is in landscape enters fullscreen at once.
            if (manager.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(manager, true)
            }

            // Player is null between onStop and the next onStart, so playWhenReady is only set on
            // a live player.
            if (playerView != null && player != null) {
                player?.playWhenReady = ExoUtils.getAutoPlay(context)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        playerView?.pause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val manager = fullscreenManager
        if (playerView == null) {
            Timber.i("onConfigurationChanged called while playerView was null")
        } else {
            // Acts only when orientation and fullscreen state disagree: landscape while inline
            // enters fullscreen, portrait while fullscreen leaves it; any other combination
            // changes nothing.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !manager.isFullscreen) {
                setFullscreen(manager, true)
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && manager.isFullscreen) {
                setFullscreen(manager, false)
            }
        }
    }

    override fun onControlClick(control: VideoPlayerView.OnControlClick.Control) {
        val manager = fullscreenManager
        when (control) {
            VideoPlayerView.OnControlClick.Control.EXIT_FULLSCREEN -> {
                // The exit control toggles, so the same button both enters and leaves fullscreen.
                setFullscreen(manager, !manager.isFullscreen)
            }
            VideoPlayerView.OnControlClick.Control.MUTE -> {
                // Flipping the field keeps the mute state for the next player built in onStart.
                isMuted = !isMuted
                val mute = isMuted
                playerView?.setMute(mute)
            }
            else -> throw IllegalStateException("Video Fragment should disable all control other than exit")
        }
    }

    override fun getSubcatType(): SubcategoryType = SubcategoryType.VIDEO

    override fun getLoggingTag(): String = TAG

    /**
     * No-op when there is no channel id; otherwise reads the stored state and mirrors it on the
     * switch.
     */
    private fun getSubscriptionState(context: Context) {
        audienceId?.let {
            subscribed = isSubscribedToTopic(context, it)
            setSwitchState(subscribed)
        }
    }

    /**
     * Asks for the change, reads the state back at once, then waits for push updates. Each update
     * in the REQUESTING state triggers another read, so the switch tracks the push layer rather
     * than only the user's tap.
     */
    private fun setDesiredSubscriptionState(context: Context, desiredSubscribed: Boolean) {
        audienceId?.let {
            if (desiredSubscribed) {
                subscribeToTopic(context, it)
            } else {
                unsubscribeFromTopic(context, it)
            }
            getSubscriptionState(context)
            // Drops the watcher from any earlier toggle so only one stays active.
            subscription?.unsubscribe()
            subscription = pushStreamObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    if (result.state == PushManager.UpdateResult.State.REQUESTING) {
                        getSubscriptionState(context)
                    }
                }
        }
    }

    private fun setSwitchState(subscribedState: Boolean) {
        subscriptionSwitch.isChecked = subscribedState
    }

    override fun onContentUpdateError() {

    }

    override fun onContentUpdated() {

    }

    /**
     * Throws without a player view. Entering fullscreen sets the title when a name exists,
     * switches to the fullscreen layout, sets system UI flags, pins the view to the window decor
     * and turns on rotation sensors. Leaving undoes each of these and, if the device is still
     * landscape, forces portrait until the user rotates. Either way the control icon then shows
     * the opposite action: close while fullscreen, fullscreen while inline.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        val pview = playerView ?: throw IllegalStateException("unable to change fullscreen without a PlayerView")
        val subcatId = subcategoryId

        val drawableResId: Int = if (fullscreen) {
            audienceName?.let {pview.setTitle(it)}
            pview.setViewConfiguration(VideoPlayerView.Configuration.LIVE_FULLSCREEN)
            manager.setFullscreenUiFlags(subcatId, true)
            manager.pinViewToDecor(subcatId, pview)
            manager.useRotationSensors(subcatId)
            R.drawable.ic_close_white
        } else {
            pview.setViewConfiguration(VideoPlayerView.Configuration.LIVE)
            manager.setFullscreenUiFlags(subcatId, false)
            manager.clearPinnedDecorView(subcatId)
            if (manager.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                manager.forcePortraitTillRotate(subcatId)
            }
            R.drawable.ic_fullscreen
        }
        ContextCompat.getDrawable(pview.context, drawableResId)?.let { d ->
            pview.setExitDrawable(d)
        }
    }

    /**
     * Returns true only when the press was used to leave fullscreen, so the caller handles back
     * normally otherwise.
     */
    override fun backPressed(): Boolean {
        val manager = fullscreenManager
        return if (manager.isFullscreen) {
            setFullscreen(manager, false)
            true
        } else {
            false
        }
    }

    /**
     * Requests a preroll ad and then loads the stream with its VAST tag. On any ad error the
     * stream loads without ads, so playback never waits on a failed ad.
     */
    private fun getMediaSourceWithAds(playerView: VideoPlayerView, contentUrl: String, shouldPlay: Boolean) {
        Timber.d("requesting vast preroll for ${subcategoryId}(${subcatType.name})")
        val context = playerView.context
        adSubscription?.unsubscribe()
        adSubscription = videoAdMediator.request(context)
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adResponse: AdResponse.Video ->
                Timber.d("Obtained pre-roll response")
                getMediaSource(playerView, contentUrl, adResponse.vastTagUri, shouldPlay)
            }, { e: Throwable ->
                Timber.w(e, "Unable to get vast ad for video")
                getMediaSource(playerView, contentUrl, null, shouldPlay)
            })
    }

    /**
     * With a VAST URI the ad overlay is cleared and an AdBuilder wired to adsListener is made; a
     * null URI gives no ads. The content URL's media type is resolved asynchronously before the
     * source is built. Playback starts only if it was requested and this fragment is the active
     * one. On failure the view is prepared with no source.
     */
    private fun getMediaSource(playerView: VideoPlayerView, contentUrl: String, vastUri: Uri?, shouldPlay: Boolean) {
        val adBuilder = vastUri?.let {
            playerView.adViewBits.clearOverlay()
            ExoUtils.AdBuilder(it, playerView.adViewBits, null, adsListener)
        }
        mediaTypeSubscription?.unsubscribe()
        // A newer request cancels an older unresolved lookup, so only the latest URL gets
        // prepared.
        mediaTypeSubscription = ExoUtils.resolveMediaType(contentUrl).subscribe({ integer ->
            mediaSourceObject = ExoUtils.getMediaSourceObject(playerView.context, contentUrl,
                integer!!, null, adBuilder)
            mediaSourceObject?.setPlayer(playerView.player)
            playerView.prepare(mediaSourceObject, (shouldPlay && isActiveFragment))
        }, { throwable ->
            Timber.w(throwable, "Unable to get mediaSource for url: $contentUrl")
            playerView.prepare(null, (shouldPlay && isActiveFragment))
        })
    }

    override fun isRotationAllowed(): Boolean = true

    companion object {
        private val TAG = LiveVideoFragment::class.java.simpleName
        /**
         * Argument keys are prefixed with the class's simple name, e.g. "LiveVideoFragment.URL".
         */
        private val URL = "$TAG.URL"
        private val STILL_URL = "$TAG.STILL_URL"
        private val AUDIENCE_ID = "$TAG.AUDIENCE_ID"
        private val AUDIENCE_NAME = "$TAG.AUDIENCE_NAME"

        @JvmStatic
        fun newInstance(uri: MlnUri, path: String, stillUrl: String?,
                        pushInfo: PushInfo?,
                        name: String
        ): LiveVideoFragment = LiveVideoFragment().apply {
            // Starts from the base fragment's arguments for the URI, or an empty bundle if there
            // are none.
            val bundle = SubcategoryContentBaseFragment.createArguments(uri) ?: Bundle()
            bundle.putString(URL, path)
            bundle.putString(STILL_URL, stillUrl)
            bundle.putString(AUDIENCE_ID, pushInfo?.channelId)
            // Display name prefers the push source name and falls back to the given name when push
            // info or its source name is null.
            bundle.putString(AUDIENCE_NAME, pushInfo?.sourceName ?: name)
            arguments = bundle
        }
    }
}
