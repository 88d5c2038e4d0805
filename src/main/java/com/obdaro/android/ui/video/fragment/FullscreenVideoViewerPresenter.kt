package com.obdaro.android.ui.video.fragment

import com.obdaro.android.domain.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import java.io.Serializable

/**
 * Picks the video of the fullscreen viewer from the subcategory's articles and has the view load
 * it while attached. The pre-roll is asked for until an ad has been shown; both survive a restart
 * through the constructor.
 */
class FullscreenVideoViewerPresenter(hasShownAd: Boolean, currentVideo: Video?) {

    data class Video(
        val url: String,
        val videoId: String?,
        val videoTitle: String?,
        val articleTitle: String?,
        val shareable: Shareable.Share?
    ) : Serializable

    interface View {
        fun loadVideo(video: Video, withAds: Boolean)
        fun unloadVideo()
        fun enablePlayingLocks(enable: Boolean)
        fun endView()
        fun share(shareData: Shareable.Share)
    }

    var hasShownAd: Boolean = hasShownAd
        private set

    var currentVideo: Video? = currentVideo
        private set

    private var view: View? = null

    /**
     * Whether the attached view holds [currentVideo].
     */
    private var isLoaded = false

    fun attach(view: View) {
        this.view = view
        currentVideo?.let { load(view, it) }
    }

    fun detach() {
        view?.let {
            it.enablePlayingLocks(false)
            if (isLoaded) it.unloadVideo()
        }
        isLoaded = false
        view = null
    }

    /**
     * The first article [isTarget] accepts gives the video. When there is none, or it has no
     * playable entry, there is nothing to show and the view ends.
     */
    fun setContent(articles: List<Article>, isTarget: (Article) -> Boolean) {
        val video = articles.firstOrNull(isTarget)?.let { toVideo(it) }
        if (video == null) {
            view?.endView()
            return
        }
        if (video != currentVideo || !isLoaded) {
            currentVideo = video
            view?.let { load(it, video) }
        }
    }

    fun setPlaying(playing: Boolean) {
        view?.enablePlayingLocks(playing)
    }

    fun shareVideo() {
        currentVideo?.shareable?.let { view?.share(it) }
    }

    /**
     * Once content plays after the pre-roll (or without one) no further pre-roll is requested.
     */
    fun updateHasShownAd(shown: Boolean) {
        hasShownAd = hasShownAd || shown
    }

    private fun load(view: View, video: Video) {
        view.loadVideo(video, !hasShownAd)
        isLoaded = true
    }

    private fun toVideo(article: Article): Video? =
        VideoFilter.getMostCompatibleVideoEntry(article)?.let { entry ->
            Video(entry.url, article.guid, entry.title, article.title, Articles.getShareData(article))
        }
}
