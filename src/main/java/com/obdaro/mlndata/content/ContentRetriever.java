package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;

import java.util.List;

import rx.Observable;

/**
 * Gives the app's category structure and the articles of its feeds.
 */
public interface ContentRetriever {
    List<Category> getCategories();

    /**
     * The provider's articles, from the cache when they have been read before.
     */
    Observable<Article> getContent(FeedPathProvider provider);

    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy);

    /**
     * Reads the provider's feeds from the source and emits their articles only if one of them is
     * not among current; otherwise completes empty.
     */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current);
}
