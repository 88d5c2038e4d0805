package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.Arrays;
import java.util.List;

import rx.functions.Func1;

public final class Subcategories {

    private Subcategories() {
    }

    /**
     * The nav uri of a linked subcategory (one with a parent).
     */
    public static MlnUri getUri(Subcategory subcategory) {
        return new MlnNavUri(subcategory.getParent().getId(), subcategory.getId());
    }

    /**
     * Keeps the subcategories of any of the given types.
     */
    public static Func1<Subcategory, Boolean> getTypeFilter(SubcategoryType... types) {
        final List<SubcategoryType> wanted = Arrays.asList(types);
        return subcategory -> wanted.contains(subcategory.getSubcategoryType());
    }
}
