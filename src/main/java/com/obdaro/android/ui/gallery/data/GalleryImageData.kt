/*
 * Serializable data for one gallery image, copied from a media entry together with the gallery's
 * uri, share data and author. The image url is its stream id, so two entries with the same url
 * share an id.
 */
package com.obdaro.android.ui.gallery.data

import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.io.Serializable

data class GalleryImageData(
	val url: String,
	val title: String?,
	val description: String?,
	val credit: String?,
	val uri: MlnUri,
	val author: String?,
	val share: Shareable.Share?,
	val width: Int?,
	val height: Int?
) : StreamData, Shareable, Serializable {
	override val id: String
		get() = url

	override val shareData: Shareable.Share?
		get() = share

	/**
	 * Height over width, computed once; null when either side is missing or not positive. For
	 * example, 800 wide and 600 high gives 0.75.
	 */
	val ratio: Float? by lazy {
		val safeX = width ?: -1
		val safeY = height ?: -1
		if (safeX > 0 && safeY > 0) {
			safeY.toFloat() / safeX
		} else {
			null
		}

	}

	companion object {

		@JvmStatic
		fun newInstance(entry: MediaEntry, uri: MlnUri, share: Shareable.Share?, author: String?): GalleryImageData {
			return GalleryImageData(
				entry.url,
				entry.title,
				entry.description,
				entry.credit,
				uri, author, share,
				entry.width,
				entry.height
			)
		}
	}
}
