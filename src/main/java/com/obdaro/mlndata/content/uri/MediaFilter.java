/*
 * Lets callers choose media items of an Article by a rule; UrlFilter matches on any entry's URL,
 * and filters are Serializable so they can be stored with the rest of a serialized object.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * Picks media items of an article.
 */
public interface MediaFilter extends Serializable {

    List<MediaItem> getMedia(Article article);

    /**
     * The media items one of whose entries has the given URL.
     */
    final class UrlFilter implements MediaFilter {
        private final String url;

        public UrlFilter(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public List<MediaItem> getMedia(Article article) {
            final ImmutableList.Builder<MediaItem> found = ImmutableList.builder();
            for (MediaItem item : article.getMedia()) {
                for (MediaEntry entry : item.getEntries()) {
                    // Calling equals on the stored url means an entry with a null URL never
                    // matches; the break adds each item at most once, even when several of its
                    // entries share the URL.
                    if (url.equals(entry.getUrl())) {
                        found.add(item);
                        break;
                    }
                }
            }
            // The list keeps the article's media order and is empty when nothing matches.
            return found.build();
        }
    }
}
