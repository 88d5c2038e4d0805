/*
 * Binds one VideoData item to a VideoView in a stream list. attachView pushes every field into the
 * view, and detach stops the view and releases it. setVastTag and recordVideoView call the view
 * only while one is attached. vastUri is kept, so a tag set before attach still reaches the view
 * in attachView. The recorded flag makes the record event fire at most once for each presenter.
 */
package com.obdaro.android.ui.video.viewmodel

import android.net.Uri
import com.obdaro.android.ui.video.model.VideoData
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoPresenter(private val data: VideoData) : ListPresenter<VideoPresenter.VideoView>{

    /**
     * The view is held through the WeakRef delegate, so it reads null after detach and before the
     * first attach.
     */
    private var viewRef : VideoView? by WeakRef(null)
    private var vastUri : Uri? = null

    val content get() = data.content
    val shareData get() = data.shareData
    var position : Long = 0
    private var recorded = false

    // Only the first VAST tag is applied; later ones are ignored.
    fun setVastTag(vastUri: Uri) {
        // With no view attached, the tag is only stored here, and attachView passes it on later.
        if (this.vastUri == null) {
            this.vastUri = vastUri
            viewRef?.setVideo(data.videoUrl, data.videoTitle, data.videoId, vastUri)
        }
    }

    fun recordVideoView() {
        val view = viewRef
        val videoUrl = data.videoUrl
        // recorded flips only when a view and a URL exist, so an early call before attach does not
        // use up the single record. The title falls back to the URL when articleTitle is null.
        if (!recorded && view != null && videoUrl != null) {
            recorded = true
            view.onRecordVideoView(
                    data.subCat.parent,
                    data.subCat,
                    data.articleTitle ?: videoUrl,
                    videoUrl
            )
        }
    }

    override fun attachView(view: VideoView) {
        viewRef = view
        view.setVideo(data.videoUrl, data.videoTitle, data.videoId, vastUri)
        view.setArtwork(data.stillUrl)
        view.setTitle(data.articleTitle)
        // Content is always cleared for video items.
        view.setContent(null)
        view.setPubDate(data.pubTime)
        view.setShare(data.share)

    }

    /**
     * Nulling viewRef turns later setVastTag and recordVideoView calls into no-ops. recorded is
     * not reset, so a reattached view is never recorded again.
     */
    override fun detach() {
        viewRef?.stop()
        viewRef?.detach()
        viewRef = null
    }

    override fun getViewType() = VideoView::class.java

    class Factory : StreamAdapter.PresenterFactory<VideoData, VideoView, VideoPresenter> {
        /**
         * Accepts every VideoData.
         */
        override fun canCreate(data: VideoData) = true
        override fun createPresenter(data: VideoData) = VideoPresenter(data)
    }

    interface VideoView {
        fun setVideo(videoUrl: String?, videoTitle: String?, videoId: String?, vastUri: Uri?)
        fun setArtwork(imageUrl: String?)
        fun setTitle(title: String?)
        fun setContent(content: String?)
        fun setPubDate(pubDate: Long?)
        fun stop()
        fun detach()
        fun setShare(share: Shareable.Share?)
        fun onShare(share: Shareable.Share)
        fun getShareData(): Shareable.Share?
        fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String, videoUrl: String)
    }

}
