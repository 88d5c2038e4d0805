/*
 * Builds and configures ExoPlayer playback. It decides autoplay from a stored preference and the
 * network, creates a player paired with its track selector, turns the text renderer on or off,
 * infers a URL's content type by fetching it, and wraps content in an IMA ads source when an
 * AdBuilder is given. getMediaSourceObject is the entry point for sources. buildMediaSource picks
 * a source by content type, and buildAdMediaBits with buildAdsMediaSource wraps it for ads. The
 * returned MediaSourceObject holds the ads loader, so callers pass it the player and release it
 * later. AdViewBits is the AdViewProvider whose overlay frame moves between ConstraintLayout
 * parents and can be put back in its home slot.
 */
package com.obdaro.android.ui.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import androidx.core.view.children
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector.SelectionOverride
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.tools.data.NetworkUtils
import com.obdaro.android.ui.application.AppStateManager
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import kotlin.jvm.JvmStatic
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

object ExoUtils {

    /**
     * Keeps the track selector next to the player because the selector handed to ExoPlayer.Builder
     * is the one findClosedCaptionsIndex and enableTextTrack must read and change.
     */
    data class PlayerBits(val player: ExoPlayer, val trackSelector: DefaultTrackSelector)

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean {
        val sharedPreferences = AppStateManager.getSharedPreferences(context)

        /**
         * Falls back to ENABLED both when the key is missing and when the stored string is not an
         * enum constant name, since valueOf throws IllegalArgumentException; a stored "WIFI"
         * therefore autoplays.
         */
        val preference = try {
            VideoAutoPlayType.valueOf(sharedPreferences.getString(
                    "KEY_AUTOPLAY",
                    VideoAutoPlayType.ENABLED.toString()) ?: "ENABLED")
        } catch (e: IllegalArgumentException) {
            VideoAutoPlayType.ENABLED
        }

        /**
         * The when has no else branch, so adding a constant to VideoAutoPlayType stops this
         * compiling until it is handled here.
         */
        return when (preference) {
            VideoAutoPlayType.ENABLED -> true
            // Checked at call time, so the answer for WIFI_ONLY can change between calls as the
            // connection changes.
            VideoAutoPlayType.WIFI_ONLY -> NetworkUtils.onWifi(context)
            VideoAutoPlayType.DISABLED -> false
        }
    }

    @JvmStatic
    fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): PlayerBits {
        val trackSelector = DefaultTrackSelector(context)
        // Extension renderers are off, so only the built-in decoders are used.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val player = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(DefaultLoadControl())
            .setBandwidthMeter(bandwidthMeter)
            .build()

        return PlayerBits(player, trackSelector)
    }

    @JvmStatic
    private fun buildDataSourceFactory(context: Context): DataSource.Factory {
        // The context is not used; every request sends the fixed user agent and follows redirects
        // between http and https.
        return DefaultHttpDataSource.Factory()
            .setUserAgent("AgWeb")
            .setAllowCrossProtocolRedirects(true)
    }

    @JvmStatic
    fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int {
        // currentMappedTrackInfo stays null until the selector has mapped tracks for prepared
        // media, so calling this earlier returns -1.
        trackSelector.currentMappedTrackInfo?.let { mapping ->
            for (index in 0 until mapping.rendererCount) {
                val rendererTrackGroups = mapping.getTrackGroups(index)
                // Returns the first renderer that has tracks and is of text type; with renderers
                // video, audio and text this gives 2.
                if (!rendererTrackGroups.isEmpty && player.getRendererType(index) == C.TRACK_TYPE_TEXT) {
                    return index
                }
            }
        }

        // -1 means no text renderer with tracks, and callers should check for it before passing an
        // index to enableTextTrack.
        return -1
    }

    @JvmStatic
    fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {
        if (shouldEnable) {

            // Enabling needs mapped track info; when it is null the code falls through to return
            // false and leaves the parameters unchanged.
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                // Keeps an override already set for this renderer, otherwise selects group 0,
                // track 0, the first track of the first text group.
                val override =
                    trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroups)
                        ?: SelectionOverride(0, 0)

                // Builds on the current parameters so other renderers keep their settings, and
                // re-enables the renderer in case it was disabled before.
                trackSelector.buildUponParameters()
                    .setRendererDisabled(rendererIndex, false)
                    .setSelectionOverride(rendererIndex, trackGroups, override)
                    .also { trackSelector.setParameters(it) }
                return true
            }

        } else {
            // Disabling only removes this renderer's overrides and leaves it enabled, handing the
            // choice back to the selector's defaults.
            trackSelector.buildUponParameters()
                .clearSelectionOverrides(rendererIndex)
                .also { trackSelector.setParameters(it) }
            // The disable path returns true whether or not tracks are mapped.
            return true
        }

        return false
    }

    @JvmStatic
    fun resolveMediaType(url: String): Single<Int> {
        val service = AppStateManager.getNetworkService()
        return try {
            // retry(3) resubscribes after each error, so the request is tried up to four times
            // before the error reaches the Single.
            service.getUrl(url)
                .retry(3)
                .map { response ->
                    val type = Util.inferContentType(response.request.url.pathSegments.last())
                    // Only the request URL is needed, so the response is closed right away.
                    response.close()
                    type
                }
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
        } catch (e: Exception) {
            Timber.e(e, "Unable to resolve url:$url")
            // The catch only covers building the chain; failures during the request reach
            // subscribers as an error, not as -1.
            Single.just(-1)
        }
    }

    @JvmStatic
    fun getMediaSourceObject(
        context: Context,
        videoUrl: String,
        type: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adBuilder: AdBuilder? = null
    ): MediaSourceObject {

        val uri = videoUrl.toUri()
        val mainSource = buildMediaSource(context, uri, type, bandwidthMeter)
        // Ads are wrapped only when an AdBuilder is given and the content type was supported;
        // otherwise there is no ads source and no loader.
        val adMediaBits = if (adBuilder != null && mainSource != null) {
            buildAdMediaBits(
                context,
                mainSource,
                adBuilder.vastUri,
                adBuilder.adViewProvider,
                bandwidthMeter,
                adBuilder.adsEventListener,
                adBuilder.adSourceListener
            )
        } else {
            null
        }

        // contentSource may be null here when buildMediaSource rejected the type.
        return MediaSourceObject(mainSource, adMediaBits?.adsMediaSource, adMediaBits?.imaAdsLoader)
    }

    @JvmStatic
    private fun buildMediaSource(
        context: Context,
        uri: Uri,
        sourceType: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null
    ): MediaSource? {
        // A new HTTP factory is made on every call.
        val dataSourceFactory = buildDataSourceFactory(context)
        val mediaItem: MediaItem = MediaItem.Builder()
            .setUri(uri)
            .build()

        return when (sourceType) {
            C.CONTENT_TYPE_SS -> {
                // The manifest gets its own factory instance with the same settings as the chunk
                // factory.
                val manifestDataSourceFactory: DataSource.Factory = buildDataSourceFactory(context)
                SsMediaSource.Factory(DefaultSsChunkSource.Factory(dataSourceFactory), manifestDataSourceFactory)
                    .createMediaSource(mediaItem)
            }
            C.CONTENT_TYPE_DASH -> {
                val manifestDataSourceFactory: DataSource.Factory = buildDataSourceFactory(context)
                DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSourceFactory), manifestDataSourceFactory)
                    .createMediaSource(mediaItem)
            }
            C.CONTENT_TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }
            // CONTENT_TYPE_OTHER covers plain files, such as MP4, loaded progressively.
            C.CONTENT_TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }
            else -> {
                // Any other value, including -1 from resolveMediaType, is logged and gives no
                // source.
                Timber.e("Unsupported media type: $sourceType for url:$uri")
                null
            }
        }
    }

    @JvmStatic
    private fun buildAdMediaBits(
        context: Context,
        content: MediaSource,
        vastUri: Uri,
        adViewProvider: AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adEventListener: AdEventListener? = null,
        adSourceListener: MediaSourceEventListener? = null
    ): AdMediaBits {

        val imaBuilder = ImaAdsLoader.Builder(context)
        if (adEventListener != null) {
            imaBuilder.setAdEventListener(adEventListener)
        }

        val imaAdsLoader = imaBuilder.build()
        val source = buildAdsMediaSource(context, content, imaAdsLoader, adViewProvider, bandwidthMeter, vastUri)
        // Listener callbacks are posted through a Handler on the main looper, so they run on the
        // main thread.
        adSourceListener?.let { source.addEventListener(Handler(Looper.getMainLooper()), it) }

        return AdMediaBits(imaAdsLoader, source)
    }

    @JvmStatic
    private fun buildAdsMediaSource(
        context: Context,
        content: MediaSource,
        adsLoader: ImaAdsLoader,
        adViewProvider: AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adTag: Uri
    ): AdsMediaSource {
        // AdsMediaSource uses this factory to build sources for the ad media that IMA returns.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)

        // The ad tag URI becomes the DataSpec that IMA loads, and adViewProvider supplies the view
        // group the ad UI is drawn into.
        return AdsMediaSource(content, DataSpec(adTag), "", mediaSourceFactory, adsLoader, adViewProvider)
    }

    private data class AdMediaBits(val imaAdsLoader: ImaAdsLoader, val adsMediaSource: AdsMediaSource)

    /**
     * Bundles the ad inputs for getMediaSourceObject; both listeners may be null.
     */
    data class AdBuilder(
        val vastUri: Uri,
        val adViewProvider: AdViewProvider,
        val adsEventListener: AdEventListener?,
        val adSourceListener: MediaSourceEventListener?
    )

    /**
     * Owns the ads loader for one source; hasAdSource tells callers whether ads were set up.
     */
    class MediaSourceObject(
        val contentSource: MediaSource?,
        private val adSource: AdsMediaSource?,
        private val adsLoader: ImaAdsLoader?
    ) {
        fun hasAdSource(): Boolean = adSource != null

        /**
         * Prefers the ads source, so the player must be given mediaSource rather than
         * contentSource for ads to play.
         */
        val mediaSource: MediaSource?
            get() = adSource ?: contentSource

        /**
         * Only the ads loader is released; nothing happens when there are no ads.
         */
        fun release() {
            adsLoader?.let {
                it.release()
            }
        }

        /**
         * The IMA loader needs the player set before playback is prepared, and null detaches it.
         */
        fun setPlayer(player: ExoPlayer?) {
            adsLoader?.setPlayer(player)
        }
    }

    class AdViewBits(
        private val overlay: FrameLayout,
        private val overlayId: Int,
        private val homeParent: ConstraintLayout,
        private val homeParentId: Int,
        private val homeIndex: Int,
        private var currentParent: ViewGroup
    ) :  AdViewProvider {
        /**
         * IMA draws its ad UI into the overlay whichever parent holds it.
         */
        override fun getAdViewGroup(): ViewGroup = overlay

        fun setNewParent(newParentId: Int, newParent: ConstraintLayout, placementIndex: Int) {

            // A view may have only one parent, so it is removed first, else addView throws.
            currentParent.removeView(overlay)
            newParent.addView(overlay, placementIndex)
            // newParentId is the constraint target; the overlay is pinned to its four edges.
            getConstraints(newParentId, newParent).applyTo(newParent)
            currentParent = newParent
        }

        fun returnToHomeParent() {
            currentParent.removeView(overlay)
            // Reinserted at homeIndex so the overlay returns to its original place among the home
            // parent's children.
            homeParent.addView(overlay, homeIndex)
            // ConstraintSet.clone requires every child to have an id
            homeParent.children.forEach { view ->
                if (view.id == View.NO_ID) {
                    view.id = View.generateViewId()
                }
            }

            getConstraints(homeParentId, homeParent).applyTo(homeParent)
            currentParent = homeParent
        }

        /**
         * clone copies the parent's current constraints, then the overlay's four edges are
         * replaced to match homeId.
         */
        private fun getConstraints(homeId: Int, parent: ConstraintLayout): ConstraintSet {
            return ConstraintSet().apply {
                clone(parent)
                // overlayId must be the overlay's own view id or the connections apply to another
                // view.
                connect(overlayId, ConstraintSet.TOP, homeId, ConstraintSet.TOP)
                connect(overlayId, ConstraintSet.BOTTOM, homeId, ConstraintSet.BOTTOM)
                connect(overlayId, ConstraintSet.START, homeId, ConstraintSet.START)
                connect(overlayId, ConstraintSet.END, homeId, ConstraintSet.END)
            }
        }

        fun clearOverlay() {
            // Removes the ad views inside the overlay while leaving the overlay itself attached.
            overlay.removeAllViews()
        }

        fun setOverlayVisibility(visibility: Int) {
            when (visibility) {
                // Any value other than the three visibility constants throws
                // IllegalStateException.
                View.VISIBLE, View.INVISIBLE, View.GONE -> overlay.visibility = visibility
                else -> throw IllegalStateException("attempting to set ad overlay view visibility to unknown:$visibility")
            }
        }

        override fun toString(): String {
            // Hash codes tell the views apart in logs without printing their contents.
            return "adOverlay(${overlay.hashCode()} -> home:${homeParent.hashCode()} current:${currentParent.hashCode()})"
        }
    }
}
