/*
 * Holds the class key for the BindsModule map entry as a fully qualified class-name string.
 */
package com.obdaro.android.ui.article.viewmodel;

public final class ArticleStreamViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    public static String lazyClassKeyName = "com.obdaro.android.ui.article.viewmodel.ArticleStreamViewModel";

    /**
     * Field whose declared type references ArticleStreamViewModel; it is never assigned.
     */
    static ArticleStreamViewModel keepFieldType;
}
