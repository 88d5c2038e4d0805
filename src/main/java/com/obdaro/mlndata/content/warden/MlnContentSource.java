/*
 * Fetches an app and its feeds from the content server over OkNetwork and decodes the JSON into
 * the response classes below. getApp flattens settings to strings and passes categories through
 * the CategoryConverter given at construction. getFeed drops articles that cannot be identified or
 * opened. ContentWarden calls getApp once when it is created and getFeed for each feed path it has
 * not cached.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import rx.Observable;
import timber.log.Timber;

/**
 * Reads an app from the content server at BuildConfig.CONTENT_HOST:
 * {@code GET https://{host}/content/v1/apps/{appId}/{appType}.json} gives
 * {@code {"settings": {key: value}, "categories": [...]}}, and a feed path (an absolute URL or a
 * path on the same host) gives {@code {"articles": [...]}}. A setting given as a JSON object or
 * array is kept as its JSON text.
 */
public class MlnContentSource implements ContentSource {

    private final OkNetwork network;
    private final CategoryConverter converter;

    public MlnContentSource(OkNetwork network, CategoryConverter converter) {
        this.network = network;
        this.converter = converter;
    }

    @Override
    public Observable<AppData> getApp(String appId, ContentWarden.AppType appType) {
        // addPathSegment escapes the appId as a single segment, so a '/' in it does not add path
        // levels.
        final String url = new HttpUrl.Builder()
                .scheme("https")
                .host(BuildConfig.CONTENT_HOST)
                .addPathSegments("content/v1/apps")
                .addPathSegment(appId)
                .addPathSegment(appType.name().toLowerCase(Locale.US) + ".json")
                .build()
                .toString();
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(AppResponse.class))
                .map(app -> new AppData(settingsOf(app), converter.convert(
                        app.categories == null ? ImmutableList.<Category>of() : app.categories)));
    }

    /**
     * Articles without a guid or a usable click action are left out.
     */
    @Override
    public Observable<Article> getFeed(String path) {
        final String url = path.startsWith("http") ? path : "https://" + BuildConfig.CONTENT_HOST + path;
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(FeedResponse.class))
                .concatMapIterable(feed -> feed.articles == null ? ImmutableList.<Article>of() : feed.articles)
                .filter(article -> {
                    // The guid is needed because ContentWarden and MlnUris de-duplicate by it, and
                    // the click action must carry a content uri.
                    final boolean usable = article.getGuid() != null
                            && article.getClickAction() != null
                            && article.getClickAction().getContentUri() != null;
                    if (!usable) {
                        Timber.w("Skipping %s of %s: no guid or click action", article, path);
                    }
                    return usable;
                });
    }

    /**
     * Missing and JSON-null values are dropped. Primitives become their plain text, so 5 becomes
     * "5" and "x" loses its quotes. An object or array keeps its JSON text, such as {"a":1}.
     */
    private static Map<String, String> settingsOf(AppResponse app) {
        final ImmutableMap.Builder<String, String> settings = ImmutableMap.builder();
        if (app.settings != null) {
            for (Map.Entry<String, JsonElement> setting : app.settings.entrySet()) {
                final JsonElement value = setting.getValue();
                if (value != null && !value.isJsonNull()) {
                    settings.put(setting.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return settings.build();
    }

    /**
     * Gson targets; the field names match the JSON keys.
     */
    static final class AppResponse {
        @Expose Map<String, JsonElement> settings;
        @Expose List<Category> categories;
    }

    static final class FeedResponse {
        @Expose List<Article> articles;
    }
}
