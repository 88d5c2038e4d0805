package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.audio.AudioService;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio of an article: the audio of every article in the list becomes an AudioService
 * playlist, which starts at the given audio item of the opened article.
 */
public class OpenAudio extends OpenSignal {
    private final int mediaIndex;

    /**
     * @param mediaIndex which of the opened article's audio items to start with
     */
    public OpenAudio(int mediaIndex) {
        this.mediaIndex = mediaIndex;
    }

    public int getMediaIndex() {
        return mediaIndex;
    }

    /**
     * Absent without a subcategory and article, or when the article has no audio item at
     * mediaIndex. Without a list, the article alone makes the playlist.
     */
    @Override
    public Optional<Intent> getIntent(Context context,
                                      Subcategory subcategory,
                                      Article article,
                                      ImmutableList<Article> articles) {
        if (subcategory == null || article == null) {
            return Optional.absent();
        }
        final List<Article> playlistArticles = articles == null ? ImmutableList.of(article) : articles;
        final List<PlayableAudioEntry> entries = new ArrayList<>();
        int startIndex = -1;
        for (Article listed : playlistArticles) {
            final List<MediaItem> audio = listed.getMedia(MediaItem.MediaType.AUDIO);
            if (listed.getGuid().equals(article.getGuid()) && mediaIndex >= 0 && mediaIndex < audio.size()) {
                startIndex = entries.size() + mediaIndex;
            }
            for (MediaItem item : audio) {
                entries.add(toEntry(subcategory, listed, item.getEntry()));
            }
        }
        if (startIndex < 0) {
            return Optional.absent();
        }
        return Optional.of(AudioService.newPlaylistIntent(context, entries, startIndex));
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startService(intent);
    }

    private static PlayableAudioEntry toEntry(Subcategory subcategory, Article article, MediaEntry audio) {
        final String imageUrl = article.hasImage() ? article.getThumbnailImage() : subcategory.getImageUrl();
        return new PlayableAudioEntry(
                audio.getUrl(),
                imageUrl,
                article.getAuthor(),
                article.getTitle(),
                subcategory,
                new MlnNavUri(subcategory.getParent().getId(), subcategory.getId(), article.getGuid()));
    }
}
