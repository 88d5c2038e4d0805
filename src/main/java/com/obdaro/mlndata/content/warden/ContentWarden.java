/*
 * Holds one app's content after createForApp has loaded its settings and categories from the
 * source. Those stay fixed. Feed articles are read on demand through readFeed, which stores each
 * completed feed in a concurrent map keyed by path. getContent chains a provider's paths under a
 * cache policy, and getContentIfNewer forces a reread and emits only when a new guid appears.
 * MlnUris.getArticle calls getContent for each subcategory.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * An app's loaded content: its settings, its category structure and the articles of its feeds,
 * which are kept per feed path once read.
 */
public class ContentWarden implements ContentRetriever, SettingRetriever {

    /**
     * MlnContentSource lowercases the name to build the app file name, so ANDROID requests
     * "android.json".
     */
    public enum AppType {
        ANDROID
    }

    public enum CachePolicy {
        /**
         * A feed read before is answered from memory.
         */
        CACHE_FIRST,
        /**
         * The feed is read from the source again (and the copy in memory replaced).
         */
        SOURCE_ONLY
    }

    private final ContentSource source;
    private final Map<String, String> settings;
    private final List<Category> categories;
    /**
     * Shared by every getContent call; a concurrent map lets reads and the puts from finished feed
     * reads overlap without locking.
     */
    private final Map<String, List<Article>> feeds = new ConcurrentHashMap<>();

    private ContentWarden(ContentSource source, ContentSource.AppData app) {
        this.source = source;
        this.settings = app.settings;
        this.categories = app.categories;
    }

    /**
     * Loads the app's settings and structure from the source; emits one warden.
     */
    public static Observable<ContentWarden> createForApp(ContentSource source, String appId, AppType appType) {
        return source.getApp(appId, appType).map(app -> new ContentWarden(source, app));
    }

    @Override
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public Optional<String> getSettingForKey(String key) {
        return Optional.fromNullable(settings.get(key));
    }

    @Override
    public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
        final String value = settings.get(key);
        if (value == null) {
            return Optional.absent();
        }
        try {
            // A mapper returning null gives absent. A mapper that throws, such as STRING_AS_DOUBLE
            // on "abc", is logged and also gives absent instead of failing the caller.
            return Optional.fromNullable(mapper.call(value));
        } catch (RuntimeException e) {
            Timber.w(e, "Setting %s has an unusable value %s", key, value);
            return Optional.absent();
        }
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider) {
        return getContent(provider, CachePolicy.CACHE_FIRST);
    }

    /**
     * The articles of the provider's feeds in path order; an article in several feeds comes once.
     */
    @Override
    public Observable<Article> getContent(FeedPathProvider provider, CachePolicy policy) {
        // concatMap reads one path at a time, and distinct keeps the first article per guid.
        return Observable.from(provider.getPaths())
                .concatMap(path -> readFeed(path, policy))
                .distinct(Article::getGuid);
    }

    @Override
    public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
        // Collects the guids the caller already shows.
        final Set<String> known = new HashSet<>();
        for (Article article : current) {
            known.add(article.getGuid());
        }
        // Always rereads from the source, then waits for the whole list. With current {a, b}, a
        // fresh {a, b} or {a} emits nothing, while a fresh {a, c} emits a and c, the whole fresh
        // list.
        return getContent(provider, CachePolicy.SOURCE_ONLY)
                .toList()
                .filter(fresh -> {
                    for (Article article : fresh) {
                        if (!known.contains(article.getGuid())) {
                            return true;
                        }
                    }
                    return false;
                })
                .concatMapIterable(fresh -> fresh);
    }

    private Observable<Article> readFeed(String path, CachePolicy policy) {
        final List<Article> cached = feeds.get(path);
        // CACHE_FIRST uses memory only for a path already read; an unread path still goes to the
        // source.
        if (cached != null && policy == CachePolicy.CACHE_FIRST) {
            return Observable.from(cached);
        }
        // toList waits for the complete feed before storing it, so a read that fails partway
        // leaves the previous copy in place.
        return source.getFeed(path)
                .toList()
                .doOnNext(articles -> feeds.put(path, ImmutableList.copyOf(articles)))
                .concatMapIterable(articles -> articles);
    }
}
