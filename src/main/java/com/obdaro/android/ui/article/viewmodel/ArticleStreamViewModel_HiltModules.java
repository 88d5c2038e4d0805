/*
 * Hilt modules for ArticleStreamViewModel. BindsModule adds the view model to a ViewModel map, and
 * KeyModule adds true to a Boolean map. Both maps use the same lazy class key for
 * ArticleStreamViewModel.
 */
package com.obdaro.android.ui.article.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ArticleStreamViewModel_HiltModules {
    private ArticleStreamViewModel_HiltModules() {
    }

    @dagger.Module
    public abstract static class BindsModule {
        private BindsModule() {
        }

        /**
         * Binds the injected ArticleStreamViewModel as a ViewModel entry under its class key.
         */
        @Binds
        @IntoMap
        @LazyClassKey(ArticleStreamViewModel.class)
        public abstract ViewModel binds(ArticleStreamViewModel vm);
    }

    @dagger.Module
    public static final class KeyModule {
        private KeyModule() {
        }

        /**
         * The value is always true; only the entry's key matters.
         */
        @Provides
        @IntoMap
        @LazyClassKey(ArticleStreamViewModel.class)
        public static boolean provide() {
            return true;
        }
    }
}
