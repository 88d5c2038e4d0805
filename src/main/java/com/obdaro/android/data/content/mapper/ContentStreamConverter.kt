/*
 * Turns an Article into the stream item for its first display type that one of the supplied
 * extensions accepts. The shared ContentData and the image list are built once in convert.
 * displayTypeToStream then maps each display type to a gallery tease or an article item, and the
 * search stops at the first candidate that some extension's shouldExtend approves. The from
 * factory builds the converter with the extensions that a StreamExtensionBuilder creates.
 */
package com.obdaro.android.data.content.mapper

import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.data.article.ArticleItemData
import com.obdaro.android.data.content.ContentStreamData
import com.obdaro.android.data.model.ContentData
import com.obdaro.android.ui.gallery.data.GalleryTeaseStreamData
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.DisplayType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ContentStreamConverter(private val extensions: List<StreamAdapter.Extendable>) {
    fun convert(article: Article): ContentStreamData? {
            // An empty title, author or summary becomes null, and a pubEpoch of 0 becomes null, so
            // consumers see absence rather than empty values.
            val contentData = ContentData(
                article.guid,
                article.pushInfo,
                article.audienceName,
                article.clickAction,
                article.title.takeIf { !it.isNullOrEmpty() },
                article.summary.takeIf { it.isNotEmpty() },
                article.getMedia(article.primaryMediaType).firstOrNull()?.entry?.duration,
                article.author.takeIf { !it.isNullOrEmpty() },
                Articles.getShareData(article),
                article.pubEpoch.takeIf { it != 0L }
            )
        // Image entries keep the order getMedia returns and are shared by every candidate display
        // type; gallery items get the whole list, and article items get its first element and its
        // size.
        val images = article
                .getMedia(MediaItem.MediaType.IMAGE)
                .asSequence()
                .map { it.entry }
                .map { entry -> ArticleImageData(entry.url, entry.width, entry.height) }
                .toList()

        // First display variant that at least one extension is able to render
        return article.displayTypes.asSequence().mapNotNull { type ->
            displayTypeToStream(article, contentData, images, type)
        }.firstOrNull {
            // The sequence is lazy, so display types after the first accepted one are never
            // mapped. Types that map to null are skipped, and with an empty extensions list the
            // result is always null. Example: for [IMAGE_GALLERY_2UP, ARTICLE], where no extension
            // accepts the gallery tease but one accepts the article, the result is an
            // ArticleItemData with condensed set to false.
            extensions.any() {
                    ext -> ext.shouldExtend(it)
            }
        }
    }

    private fun displayTypeToStream(
        item: Article,
        contentData: ContentData,
        images: List<ArticleImageData>,
        it: DisplayType?
    ): ContentStreamData? {
        // Entry of the first media item whose first element's mediaClass equals primaryMediaType;
        // null when none matches.
        val primaryMedia = item.media.firstOrNull { media ->
            media[0].mediaClass == item.primaryMediaType
        }?.entry

        return when (it) {
            DisplayType.IMAGE_GALLERY_1UP -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.SINGLE)
            DisplayType.IMAGE_GALLERY_2UP -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.DOUBLE)
            DisplayType.IMAGE_GALLERY_3UP -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.TRIPLE)
            DisplayType.IMAGE_GALLERY_4UP -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.QUAD)
            DisplayType.IMAGE_GALLERY_5UP -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.QUINT)
            DisplayType.IMAGE_GALLERY_SCROLLER -> GalleryTeaseStreamData(contentData, images, GalleryTeaseStreamData.DisplayFormat.SCROLLER)
            DisplayType.ARTICLE_CONDENSED,
            DisplayType.ARTICLE -> {
                // ARTICLE and ARTICLE_CONDENSED share this branch and differ only in the condensed
                // flag; the first image is null when the article has no images.
                ArticleItemData(
                    contentData,
                    images.firstOrNull(),
                    it === DisplayType.ARTICLE_CONDENSED,
                    primaryMedia,
                    item.style ,
                    images.size,
                    primaryMedia?.url
                )
            }

            else -> null
        }
    }

    companion object {
        @JvmStatic
        fun from(builder: StreamExtensionBuilder) = ContentStreamConverter(builder.createExtensions())
    }
}
