/*
 * Keeps an image URL with its pixel size, taken from a media entry, and derives the aspect ratio.
 */
package com.obdaro.android.data.article

import com.obdaro.mlndata.content.impl.MediaEntry

data class ArticleImageData(val url: String, val width: Int, val height: Int) {
    /**
     * Height over width, so 600 by 400 gives 0.6667; null if either side is zero or negative.
     */
    val ratio: Float?
        get() = if (width > 0 && height > 0) height.toFloat() / width else null

    companion object {
        fun newInstance(entry: MediaEntry): ArticleImageData {
            return ArticleImageData(entry.url, entry.width, entry.height)
        }
    }
}
