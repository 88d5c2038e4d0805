package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Preconditions;

import rx.functions.Func1;

/**
 * Names content by ids: a category, optionally one of its subcategories and an article of it.
 * String form: {@code nav://category[/subcategory[/article]]}, each id URL-encoded; an article
 * without a subcategory leaves the subcategory segment empty.
 */
public class MlnNavUri extends MlnUri {
    /**
     * Package-visible so that MlnUris.tryParseUri can choose this parser by prefix before it calls
     * parseUri.
     */
    static final String SCHEME = "nav://";

    private final String categoryId;
    private final String subcategoryId;
    private final String articleGuid;

    public MlnNavUri(String categoryId) {
        this(categoryId, null, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId, String articleGuid) {
        // The category id is the one required part, so getCategoryFilter never has to handle a
        // null id.
        this.categoryId = Preconditions.checkNotNull(categoryId, "A nav uri needs a category id");
        this.subcategoryId = subcategoryId;
        this.articleGuid = articleGuid;
    }

    /**
     * Throws IllegalArgumentException for a string that is not a nav uri.
     */
    public static MlnNavUri parseUri(String uri) {
        Preconditions.checkArgument(uri != null && uri.startsWith(SCHEME), "Not a nav uri: %s", uri);
        final String[] segments = uri.substring(SCHEME.length()).split("/", -1);
        Preconditions.checkArgument(segments.length <= 3 && !segments[0].isEmpty(), "Malformed nav uri: %s", uri);
        return new MlnNavUri(
                MlnUris.decode(segments[0]),
                segments.length > 1 && !segments[1].isEmpty() ? MlnUris.decode(segments[1]) : null,
                segments.length > 2 && !segments[2].isEmpty() ? MlnUris.decode(segments[2]) : null);
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        final String id = categoryId;
        return category -> id.equals(category.getId());
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        final String id = subcategoryId;
        return id == null ? null : subcategory -> id.equals(subcategory.getId());
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        final String guid = articleGuid;
        return guid == null ? null : article -> guid.equals(article.getGuid());
    }

    @Override
    public String asStringUrl() {
        final StringBuilder url = new StringBuilder(SCHEME).append(MlnUris.encode(categoryId));
        if (subcategoryId != null || articleGuid != null) {
            url.append('/');
            if (subcategoryId != null) {
                url.append(MlnUris.encode(subcategoryId));
            }
        }
        if (articleGuid != null) {
            url.append('/').append(MlnUris.encode(articleGuid));
        }
        return url.toString();
    }
}
