package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

public final class ContentUtils {

    private ContentUtils() {
    }

    /**
     * Maps the category with categoryId to its subcategory with subcategoryId, and every other
     * category to nothing; concatenated over all categories it yields the one subcategory the ids
     * name, if any.
     */
    public static Function<Category, Iterable<Subcategory>> getSubcategoryItr(final String categoryId, final String subcategoryId) {
        return category -> categoryId.equals(category.getId())
                ? FluentIterable.from(category.getSubcategories()).filter(subcategory -> subcategoryId.equals(subcategory.getId()))
                : ImmutableList.<Subcategory>of();
    }
}
