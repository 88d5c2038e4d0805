package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import rx.functions.Func1;

/**
 * Names the first subcategory of a type, wherever the app keeps it (e.g. PUSH, the alerts
 * inbox). String form: {@code jump://TYPE}.
 */
public class MlnJumpUri extends MlnUri {
    static final String SCHEME = "jump://";

    private final SubcategoryType type;

    public MlnJumpUri(SubcategoryType type) {
        this.type = type;
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        // The category test reuses the subcategory test, so both agree on what matches; a category
        // with no subcategories fails.
        final Func1<Subcategory, Boolean> ofType = getSubcategoryFilter();
        return category -> {
            for (Subcategory subcategory : category.getSubcategories()) {
                if (ofType.call(subcategory)) {
                    return true;
                }
            }
            return false;
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        final SubcategoryType wanted = type;
        // A subcategory whose type name is unrecognised parses as UNKNOWN.
        return subcategory -> wanted == subcategory.getSubcategoryType();
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return null;
    }

    @Override
    public String asStringUrl() {
        return SCHEME + type.name();
    }
}
