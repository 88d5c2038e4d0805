/*
 * Reads uri strings into nav, jump or wrapped uris, and resolves a uri against content level by
 * level. getArticle builds on getSubcategory, which builds on getCategory, so each level only
 * searches inside what the level above kept. A null filter at any level keeps everything at that
 * level. encode and decode are the URL-encoding that the uri classes use for their segments and
 * query values, so parsing reverses what asStringUrl writes.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * Reads uris from their string form and resolves them against an app's content.
 */
public final class MlnUris {

    /**
     * Only static helpers; not instantiable.
     */
    private MlnUris() {
    }

    /**
     * Reads a nav or jump uri, with an optional {@code ?article=&media=} part making it a wrapped
     * uri. Absent for null or anything malformed.
     */
    public static Optional<MlnUri> tryParseUri(String uri) {
        if (uri == null) {
            return Optional.absent();
        }
        try {
            // Everything before the first '?' is the base uri, and the rest is the wrapping query.
            final int query = uri.indexOf('?');
            final String plain = query < 0 ? uri : uri.substring(0, query);
            final MlnUri base;
            if (plain.startsWith(MlnNavUri.SCHEME)) {
                base = MlnNavUri.parseUri(plain);
            } else if (plain.startsWith(MlnJumpUri.SCHEME)) {
                // The text after the jump scheme must be exactly a SubcategoryType constant name.
                // Otherwise valueOf throws IllegalArgumentException, and the catch below turns it
                // into absent.
                base = new MlnJumpUri(SubcategoryType.valueOf(plain.substring(MlnJumpUri.SCHEME.length())));
            } else {
                return Optional.absent();
            }
            if (query < 0) {
                return Optional.of(base);
            }
            MlnWrappedUri.Builder wrapped = MlnWrappedUri.from(base);
            for (String parameter : uri.substring(query + 1).split("&")) {
                // The limit of 2 keeps any further '=' in the value, so "media=a=b" gives the
                // value "a=b".
                final String[] pair = parameter.split("=", 2);
                if (pair.length != 2) {
                    return Optional.absent();
                }
                // A repeated key replaces the earlier value because the builder setters overwrite,
                // while any unknown key rejects the whole uri.
                if (MlnWrappedUri.ARTICLE.equals(pair[0])) {
                    wrapped.withArticle(decode(pair[1]));
                } else if (MlnWrappedUri.MEDIA.equals(pair[0])) {
                    wrapped.withMedia(new MediaFilter.UrlFilter(decode(pair[1])));
                } else {
                    return Optional.absent();
                }
            }
            return Optional.of(wrapped.build());
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Unable to parse uri %s", uri);
            return Optional.absent();
        }
    }

    /**
     * The categories the uri's category filter keeps, in app order.
     */
    public static List<Category> getCategory(ContentRetriever content, MlnUri uri) {
        return keep(content.getCategories(), uri.getCategoryFilter());
    }

    /**
     * The subcategories of the uri's categories that its subcategory filter keeps.
     */
    public static List<Subcategory> getSubcategory(ContentRetriever content, MlnUri uri) {
        final ImmutableList.Builder<Subcategory> found = ImmutableList.builder();
        // The result keeps category order first and then each category's subcategory order.
        for (Category category : getCategory(content, uri)) {
            found.addAll(keep(category.getSubcategories(), uri.getSubcategoryFilter()));
        }
        return found.build();
    }

    /**
     * The articles of the uri's subcategories that its article filter keeps; an article found in
     * several subcategories comes once.
     */
    public static Observable<Article> getArticle(ContentRetriever content, MlnUri uri) {
        // Read once, before the stream is built; null means every article passes.
        final Func1<Article, Boolean> articleFilter = uri.getArticleFilter();
        // concatMap reads each subcategory's content only after the previous one completes, so
        // order follows getSubcategory, and distinct keeps the first article per guid.
        return Observable.from(getSubcategory(content, uri))
                .concatMap(content::getContent)
                .filter(article -> articleFilter == null || articleFilter.call(article))
                .distinct(Article::getGuid);
    }

    /**
     * Copies the matching items into an immutable list in their original order.
     */
    private static <T> List<T> keep(List<T> items, Func1<T, Boolean> filter) {
        final ImmutableList.Builder<T> kept = ImmutableList.builder();
        for (T item : items) {
            if (filter == null || filter.call(item)) {
                kept.add(item);
            }
        }
        return kept.build();
    }

    /**
     * UTF-8 is always available on the JVM, so the AssertionError is unreachable. URLEncoder turns
     * '/' into %2F, '&' and '=' into escapes and space into '+', so an id cannot add segments or
     * query parameters.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Throws IllegalArgumentException for a malformed percent escape, which tryParseUri relies on.
     */
    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
