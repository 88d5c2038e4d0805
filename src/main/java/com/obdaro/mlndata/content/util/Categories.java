/*
 * Helpers over categories: a Guava function from a category to its subcategories, and an rx filter
 * that keeps categories whose type is among the given values.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.primitives.Ints;

import rx.functions.Func1;

public final class Categories {

    private Categories() {
    }

    public static final Function<Category, Iterable<Subcategory>> TO_SUBCATS = Category::getSubcategories;

    /**
     * Keeps the categories of any of the given types.
     */
    public static Func1<Category, Boolean> getTypeFilter(@Category.CategoryType final int... types) {
        // Ints.contains scans the array, so an empty types list keeps nothing.
        return category -> Ints.contains(types, category.getType());
    }
}
