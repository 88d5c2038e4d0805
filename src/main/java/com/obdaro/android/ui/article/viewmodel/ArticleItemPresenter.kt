package com.obdaro.android.ui.article.viewmodel

import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.data.article.ArticleItemData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Presents an article tease: fills the card and turns its clicks into navigation to the article
 * (or its audio, video or image stream) and sharing.
 */
class ArticleItemPresenter(private val data: ArticleItemData) : ListPresenter<ArticleItemPresenter.View> {

    private var viewRef by WeakRef<View>()

    override fun getViewType() = View::class.java

    override fun attachView(view: View) {
        viewRef = view
        val contentData = data.contentData
        view.setStyle(data.style)
        view.setTitle(contentData.title)
        view.setDescription(contentData.description, contentData.duration)
        view.setImage(data.image)
        view.setMediaType(data.primaryMedia?.mediaClass, data.imageCount, contentData.duration)
        view.setVideoUrl(data.videoUrl)
        view.setFooter(contentData.pubEpoch, contentData.shareData != null)
    }

    override fun detach() {
        viewRef?.detach()
        viewRef = null
    }

    /**
     * Opens the tease's click action; the share link is the fallback when its content is missing.
     */
    fun navigate(shouldAutoPlay: Boolean = false) {
        val contentData = data.contentData
        viewRef?.navigate(contentData.clickAction, contentData.shareData?.link, shouldAutoPlay)
    }

    fun share() {
        data.contentData.shareData?.let { viewRef?.share(it) }
    }

    fun launchAudio() {
        viewRef?.onLaunchAudio(data.contentData.clickAction.contentUri)
    }

    fun launchVideoStream() {
        viewRef?.onLaunchVideoStream(data.contentData.clickAction.contentUri)
    }

    fun launchImageStream() {
        viewRef?.onLaunchImageStream(data.contentData.clickAction.contentUri)
    }

    interface View {
        fun setStyle(style: Article.Style)
        fun setTitle(title: String?)
        fun setDescription(description: String?, duration: Int?)
        fun setImage(imageData: ArticleImageData?)
        fun setMediaType(type: MediaItem.MediaType?, imageCount: Int, duration: Int?)
        fun setVideoUrl(videoUrl: String?)
        fun setFooter(pubEpoch: Long?, shareable: Boolean)
        fun detach()
        fun share(data: Shareable.Share)
        fun navigate(clickAction: ClickAction, fallbackUrl: String?, shouldAutoPlay: Boolean)
        fun onLaunchAudio(uri: MlnUri)
        fun onLaunchVideoStream(uri: MlnUri)
        fun onLaunchImageStream(uri: MlnUri)
    }

    /**
     * Claims the teases drawn in one card variant: condensed or not, and by the media type of
     * their primary media (null for teases without media).
     */
    class Factory(private val isBold: Boolean, private val mediaType: MediaItem.MediaType?) :
            StreamAdapter.PresenterFactory<ArticleItemData, View, ArticleItemPresenter> {
        override fun canCreate(data: ArticleItemData) =
                data.condensed == isBold && data.primaryMedia?.mediaClass == mediaType

        override fun createPresenter(data: ArticleItemData) = ArticleItemPresenter(data)
    }
}
