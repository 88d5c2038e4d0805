/*
 * Presents a gallery tease in a stream. attachView fills the view with the title, description,
 * image strip and a footer, and the tap handlers turn the stream data's click action into navigate
 * calls on the view. openImage points the target at one image by wrapping the content URI with a
 * URL media filter, while navigate uses the plain URI, and both pass the share link as a fallback.
 * The view is held through the WeakRef delegate, and each action goes through a safe call, so it
 * is skipped while the delegate yields null.
 */
package com.obdaro.android.ui.gallery.viewmodel

import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.ui.gallery.data.GalleryTeaseStreamData
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MediaFilter
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnWrappedUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class GalleryTeasePresenter constructor(private val data: GalleryTeaseStreamData) :
        ListPresenter<GalleryTeasePresenter.View> {
    private var viewRef by WeakRef<View?>(null)

    /**
     * index must fall within data.images, or the lookup throws before any navigation; for example,
     * a tap on the third cell gives index 2 and filters on images[2].url.
     */
    fun openImage(index: Int) {
        val contentUri = MlnWrappedUri.Builder(data.contentData.clickAction.contentUri)
                .withMedia(MediaFilter.UrlFilter(data.images[index].url))
                .build()

        this.viewRef?.navigate(data.contentData.clickAction.screenType,
                               contentUri,
                               data.contentData.shareData?.link)
    }

    fun navigate() {
        val clickAction = data.contentData.clickAction
        this.viewRef?.navigate(clickAction.screenType,
                               clickAction.contentUri,
                               data.contentData.shareData?.link)
    }

    fun share() {
        // Throws when there is no share data; in that case attachView passes shareable = false, so
        // the footer can avoid offering share.
        val shareData = data.contentData.shareData ?: throw IllegalStateException("Unable to share unsharable Image Tease")

        this.viewRef?.share(shareData)
    }

    override fun getViewType(): Class<View> = View::class.java

    override fun attachView(view: View) {
        this.viewRef = view
        view.setTitle(data.contentData.title)
        view.setDescription(data.contentData.description)
        view.setImages(data.images)
        view.setFooter(data.images.size,
                       data.contentData.pubEpoch,
                       data.contentData.shareData != null)
    }

    override fun detach() {
        this.viewRef = null
    }

    class Factory(private val format: GalleryTeaseStreamData.DisplayFormat) :
            StreamAdapter.PresenterFactory<GalleryTeaseStreamData, View, GalleryTeasePresenter> {
        /**
         * Each factory matches only its own display format, so every format needs its own factory
         * instance.
         */
        override fun canCreate(data: GalleryTeaseStreamData) = data.displayFormat == format

        override fun createPresenter(data: GalleryTeaseStreamData) = GalleryTeasePresenter(data)
    }

    interface View {
        fun setTitle(title: String?)

        fun setDescription(description: String?)

        fun setImages(images: List<ArticleImageData>)

        fun setFooter(imageCount: Int, pubDate: Long?, shareable: Boolean)

        fun share(data: Shareable.Share)

        fun navigate(screenType: ClickAction.ScreenType, contentUri: MlnUri, fallbackUrl: String?)
    }
}
