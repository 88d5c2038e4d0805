package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat
import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris

/**
 * What the media session publishes about the entry it plays, as SimpleMediaSession writes it.
 */
data class AudioMetadata(
    val url: String,
    val title: String?,
    val description: String?,
    val iconUrl: String?,
    /**
     * Milliseconds; 0 or less when the length is unknown (e.g. a live stream).
     */
    val duration: Long,
    val navUri: MlnUri?
) {
    companion object {
        /**
         * Null when there is no metadata or it names no media, as for an idle session.
         */
        @JvmStatic
        fun from(metadata: MediaMetadataCompat?): AudioMetadata? {
            val url = metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI) ?: return null
            return AudioMetadata(
                url,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                    ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI),
                metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                metadata.getString(SimpleMediaSession.METADATA_AUDIO_NAV_URL)
                    ?.let { MlnUris.tryParseUri(it).orNull() }
            )
        }
    }
}
