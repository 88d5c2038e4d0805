/*
 * Wraps a base uri, takes its category and subcategory filters as they are, and may replace its
 * article and media filters. Instances are made only through Builder.build, which calls wrap. wrap
 * flattens a wrapped base, so the string form carries at most one query. That string is
 * base.asStringUrl() plus the query, which MlnUris.tryParseUri reads back. Equality comes from
 * that string.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import rx.functions.Func1;

/**
 * Narrows another uri to one article and/or to some of its media. String form: the wrapped
 * uri followed by {@code ?article=guid&media=url} (present parts only, URL-encoded).
 */
public class MlnWrappedUri extends MlnUri {
    /**
     * The same keys MlnUris.tryParseUri accepts in the query; any other key makes parsing fail.
     */
    static final String ARTICLE = "article";
    static final String MEDIA = "media";

    private final MlnUri base;
    private final String articleGuid;
    private final MediaFilter mediaFilter;

    private MlnWrappedUri(MlnUri base, String articleGuid, MediaFilter mediaFilter) {
        this.base = base;
        this.articleGuid = articleGuid;
        this.mediaFilter = mediaFilter;
    }

    /**
     * Wrapping a wrapped uri keeps one level: parts given here replace the inner ones.
     */
    private static MlnWrappedUri wrap(MlnUri base, String articleGuid, MediaFilter mediaFilter) {
        if (base instanceof MlnWrappedUri) {
            final MlnWrappedUri inner = (MlnWrappedUri) base;
            // Traced: wrapping (nav, g1, m1) with (g2, null) gives (nav, g2, m1), one level and
            // not two.
            return new MlnWrappedUri(inner.base,
                    articleGuid == null ? inner.articleGuid : articleGuid,
                    mediaFilter == null ? inner.mediaFilter : mediaFilter);
        }
        return new MlnWrappedUri(base, articleGuid, mediaFilter);
    }

    public static Builder from(MlnUri uri) {
        return new Builder(uri);
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return base.getCategoryFilter();
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return base.getSubcategoryFilter();
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        final String guid = articleGuid;
        return guid == null ? base.getArticleFilter() : article -> guid.equals(article.getGuid());
    }

    @Override
    public MediaFilter getMediaFilter() {
        // The same replacement rule applies to media.
        return mediaFilter == null ? base.getMediaFilter() : mediaFilter;
    }

    @Override
    public String asStringUrl() {
        final StringBuilder url = new StringBuilder(base.asStringUrl());
        char separator = '?';
        if (articleGuid != null) {
            // Encoding keeps '&' and '=' inside the guid from being read as query separators.
            url.append(separator).append(ARTICLE).append('=').append(MlnUris.encode(articleGuid));
            separator = '&';
        }
        // Only a UrlFilter is written, so another MediaFilter kind does not appear in the string,
        // is not restored by parsing and is not compared by equals.
        if (mediaFilter instanceof MediaFilter.UrlFilter) {
            url.append(separator).append(MEDIA).append('=')
                    .append(MlnUris.encode(((MediaFilter.UrlFilter) mediaFilter).getUrl()));
        }
        return url.toString();
    }

    /**
     * Both parts start null, and calling a setter again keeps the last value.
     */
    public static class Builder {
        private final MlnUri base;
        private String articleGuid;
        private MediaFilter mediaFilter;

        public Builder(MlnUri base) {
            this.base = base;
        }

        public Builder withArticle(String guid) {
            this.articleGuid = guid;
            return this;
        }

        public Builder withMedia(MediaFilter filter) {
            this.mediaFilter = filter;
            return this;
        }

        public MlnWrappedUri build() {
            // Going through wrap means a builder started from a wrapped uri still yields a single
            // level.
            return wrap(base, articleGuid, mediaFilter);
        }
    }
}
