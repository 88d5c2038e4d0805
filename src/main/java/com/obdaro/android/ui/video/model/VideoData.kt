/*
 * Builds a video stream cell from an article: newInstance reads the article once and copies its
 * guid, titles, summary, publication time and share data into an immutable VideoData, taking the
 * video address and title from the entry VideoFilter rates most compatible. The guid serves both
 * as the cell's id and as its video id.
 */
package com.obdaro.android.ui.video.model

import com.obdaro.android.domain.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * One video cell of a video stream: the article's most compatible video with its still image.
 */
data class VideoData(
    val guid: String,
    val videoUrl: String?,
    val videoId: String?,
    val videoTitle: String?,
    val articleTitle: String?,
    val content: String?,
    val stillUrl: String?,
    val pubTime: Long?,
    val share: Shareable.Share?,
    val subCat: Subcategory
) : StreamData, Shareable {

    /**
     * The id is the article guid, so two cells built from the same article share one id.
     */
    override val id: String
        get() = guid

    override val shareData: Shareable.Share?
        get() = share

    companion object {
        @JvmStatic
        fun newInstance(article: Article, subcategory: Subcategory): StreamData {
            // With no compatible entry, videoUrl and videoTitle stay null, yet the cell is still
            // built from the article's other fields.
            val entry = VideoFilter.getMostCompatibleVideoEntry(article)
            // The still is the image rendition of the video itself, else the article's first image.
            val still = article.getMedia(MediaItem.MediaType.VIDEO)
                .flatMap { it.entries }
                .firstOrNull { it.mediaClass == MediaItem.MediaType.IMAGE }
                ?.url ?: article.thumbnailImage
            return VideoData(
                article.guid,
                entry?.url,
                article.guid,
                entry?.title,
                article.title,
                article.summary,
                still,
                article.pubEpoch,
                Articles.getShareData(article),
                subcategory
            )
        }
    }
}
