/*
 * Stream data for a gallery tease: an article's content with its images and a display format that
 * picks one of six layouts.
 */
package com.obdaro.android.ui.gallery.data

import androidx.annotation.LayoutRes
import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.data.content.ContentStreamData
import com.obdaro.android.data.model.ContentData
import com.newssynergy.farm.R

data class GalleryTeaseStreamData(
	override val contentData: ContentData,
	val images: List<ArticleImageData>,
	val displayFormat: DisplayFormat
) : ContentStreamData {


	/**
	 * The id joins the guid with the format name, so one article shown in two formats gets two
	 * distinct ids.
	 */
	override val id: String by lazy {
		"${contentData.guid}$displayFormat"
	}

	enum class DisplayFormat(@LayoutRes val layout: Int) {
		SINGLE(R.layout.view_gallery_tease_1up),
		DOUBLE(R.layout.view_gallery_tease_2up),
		TRIPLE(R.layout.view_gallery_tease_3up),
		QUAD(R.layout.view_gallery_tease_4up),
		QUINT(R.layout.view_gallery_tease_5up),
		SCROLLER(R.layout.view_gallery_tease_scroll)
	}
}
