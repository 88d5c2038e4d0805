package com.obdaro.mlndata.content.uri;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;

import rx.functions.Func1;

/**
 * Points into an app's content: filters that pick the category, subcategory, article and media
 * it names. A null filter does not narrow its level. The string form ({@link #asStringUrl()})
 * is what {@link MlnUris#tryParseUri} reads back.
 */
public abstract class MlnUri implements Serializable {

    @Nullable
    public abstract Func1<Category, Boolean> getCategoryFilter();

    @Nullable
    public abstract Func1<Subcategory, Boolean> getSubcategoryFilter();

    @Nullable
    public abstract Func1<Article, Boolean> getArticleFilter();

    @Nullable
    public MediaFilter getMediaFilter() {
        return null;
    }

    public abstract String asStringUrl();

    @Override
    public boolean equals(Object other) {
        return other instanceof MlnUri && asStringUrl().equals(((MlnUri) other).asStringUrl());
    }

    @Override
    public int hashCode() {
        return asStringUrl().hashCode();
    }

    @Override
    public String toString() {
        return asStringUrl();
    }
}
