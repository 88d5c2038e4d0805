/*
 * Header cell data for a gallery stream, built from an article's guid, title, share data, author
 * as publisher and publication time, plus an image count. The guid is the stream id.
 */
package com.obdaro.android.ui.gallery.data

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

data class GalleryHeaderCellData(
	val guid: String,
	val galleryTitle: String?,
	val share: Shareable.Share?,
	val publisher: String?,
	val epochPub: Long?,
	val itemCount: Int,
	var showNext: Boolean
) : StreamData, Shareable {

	override val id: String
		get() = guid

	override val shareData: Shareable.Share?
		get() = share

	companion object {
		fun newInstance(article: Article, imageCount: Int, showNext: Boolean): GalleryHeaderCellData =
			GalleryHeaderCellData(
				article.guid,
				article.title,
				Articles.getShareData(article),
				article.author,
				article.pubEpoch ?: 0L,
				imageCount,
				showNext
			)
	}
}
