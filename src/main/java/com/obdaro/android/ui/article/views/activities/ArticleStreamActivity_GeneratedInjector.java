/*
 * Declares the method that injects an ArticleStreamActivity instance.
 */
package com.obdaro.android.ui.article.views.activities;

public interface ArticleStreamActivity_GeneratedInjector {
    void injectArticleStreamActivity(ArticleStreamActivity articleStreamActivity);
}
