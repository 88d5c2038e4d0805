/*
 * Holds the id, name, category and kind of viewed content as custom event data, and maps a media
 * item's type to that kind.
 */
package com.obdaro.android.data.analytics.model.impl

import com.obdaro.mlndata.content.impl.MediaItem

data class ViewContentEventData(
    val contentId: String,
    val contentName: String,
    val contentCategory: String,
    val contentType: Type
) : CustomEventData() {

    enum class Type {
        ARTICLE, AUDIO, IMAGE, VIDEO, WEB;

        companion object {
            /**
             * Has no else branch, so it covers every MediaType and never yields ARTICLE or WEB.
             */
            fun fromMediaType(mediaType: MediaItem.MediaType) = when (mediaType) {
                MediaItem.MediaType.AUDIO -> Type.AUDIO
                MediaItem.MediaType.IMAGE -> Type.IMAGE
                MediaItem.MediaType.VIDEO -> Type.VIDEO
            }
        }
    }
}
