/*
 * NewsListData describes one news list on the home screen as a wide stream item, built from a
 * subcategory by one of two factories. Each factory copies the subcategory's id, URI, feed path,
 * parent category, name and description into the constructor. The header starts from the URI and
 * body text with no background or media. storyList starts empty and is a var, so stories are
 * assigned after construction.
 */
package com.obdaro.android.ui.homescreen.model

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.homescreen.Widget
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Subcategories
import com.ixrotor.android.mln.streams.adapter.StreamData

class NewsListData(
    override val id: String,
    val uri: MlnUri,
    val provider: FeedPathProvider,
    val baseCategory: Category,
    val subcategoryName: String,
    val bodyText: String?,
    val defaultHeaderImage: String?,
    val hasHero: Boolean,
    val articleCount: Int,
    val overrideTitle: String?
) : StreamData, StreamData.Spannable {

    /**
     * The three nulls are the background URL, media type and media type text; header is a var, so
     * it can be replaced with a fuller one later.
     */
    var header: Header = Header(uri, bodyText, null, null, null)
    var storyList: List<Story> = listOf()

    @Suppress("MemberVisibilityCanBePrivate")
    class Header constructor(val uri: MlnUri, val bodyText: String?, val backgroundUrl: String?, val mediaType: MediaItem.MediaType?, val mediaTypeText: String?)

    @Suppress("MemberVisibilityCanBePrivate")
    class Story constructor(val uri: MlnUri, val title: String?, val body: String?, val imageUrl: String?, val mediaType: MediaItem.MediaType?, val mediaTypeText: String?)

    /**
     * Always true, so every instance reports itself as wide to the stream.
     */
    override val isWide get() = true

    companion object {

        /**
         * The id is the bare subcategory id, so two lists built from the same subcategory get
         * equal ids. The header image comes from the passed category rather than the subcategory.
         * The subcategory must implement FeedPathProvider, or the cast throws ClassCastException.
         */
        @JvmStatic
        fun fromSubcategory(category: Category, subcategory: Subcategory, hasHero: Boolean, articleCount: Int, overrideName : String? = null) : NewsListData{
            return NewsListData(
                subcategory.id,
                Subcategories.getUri(subcategory),
                subcategory as FeedPathProvider,
                subcategory.parent,
                subcategory.name,
                subcategory.description,
                category.getImageUrl(),
                hasHero,
                articleCount,
                overrideName
            )
        }

        /**
         * The id joins the subcategory id and widget id with a slash, for example "news" and "w2"
         * give "news/w2", so one subcategory can back several widgets with distinct ids. The
         * widget supplies hasHero, articleCount and the title override, and the header image comes
         * from the subcategory itself.
         */
        @JvmStatic
        fun fromSubcategoryAndWidget(
            subcategory: Subcategory,
            widget: Widget.NewsListWidget
        ): NewsListData {
            return NewsListData(
                subcategory.id + "/" + widget.id,
                Subcategories.getUri(subcategory),
                subcategory as FeedPathProvider,
                subcategory.parent,
                subcategory.name,
                subcategory.description,
                subcategory.imageUrl,
                widget.hasHero,
                widget.articleCount,
                widget.title
            )
        }
    }
}
