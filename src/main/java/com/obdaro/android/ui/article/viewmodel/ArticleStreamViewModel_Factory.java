/*
 * Dagger factory for ArticleStreamViewModel, which uses the no-argument constructor. create always
 * returns one shared factory, while get and newInstance build a new view model on every call.
 */
package com.obdaro.android.ui.article.viewmodel;

import dagger.internal.Factory;

public final class ArticleStreamViewModel_Factory implements Factory<ArticleStreamViewModel> {
    @Override
    public ArticleStreamViewModel get() {
        return newInstance();
    }

    public static ArticleStreamViewModel_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static ArticleStreamViewModel newInstance() {
        return new ArticleStreamViewModel();
    }

    /**
     * The holder class creates the shared factory on first access to create.
     */
    private static final class InstanceHolder {
        static final ArticleStreamViewModel_Factory INSTANCE = new ArticleStreamViewModel_Factory();
    }
}
