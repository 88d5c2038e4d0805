/*
 * Wraps an article's content data for a content stream with its optional image, media, style and
 * layout flags, and gives it a stream id.
 */
package com.obdaro.android.data.article

import com.obdaro.android.data.content.ContentStreamData
import com.obdaro.android.data.model.ContentData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry

data class ArticleItemData(
    override val contentData: ContentData,
    val image: ArticleImageData?,
    val condensed: Boolean,
    val primaryMedia: MediaEntry?,
    val style: Article.Style,
    val imageCount: Int = 0,
    val videoUrl: String? = null
) : ContentStreamData {
    /**
     * Joins guid, the condensed flag and the media class, so condensed and full forms of one item
     * get different ids; it is built once, on first read.
     */
    private val dataId: String by lazy {
        "${contentData.guid}$condensed${primaryMedia?.mediaClass}"
    }

    override val id: String
        get() = dataId
}
