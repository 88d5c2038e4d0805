/*
 * Factory for KeyModule's Boolean map entry. create returns one shared instance, and get and
 * provide both delegate to KeyModule.provide, so they always give true.
 */
package com.obdaro.android.ui.article.viewmodel;

import dagger.internal.Factory;

public final class ArticleStreamViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static ArticleStreamViewModel_HiltModules_KeyModule_ProvideFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return ArticleStreamViewModel_HiltModules.KeyModule.provide();
    }

    /**
     * Holds the shared factory, created on first access to create.
     */
    private static final class InstanceHolder {
        static final ArticleStreamViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ArticleStreamViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
