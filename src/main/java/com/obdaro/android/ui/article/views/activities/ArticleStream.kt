/*
 * Declares what a host screen for the article stream must provide: tracking the current article,
 * scrolling, recording metrics, checking the paywall and showing meter status.
 */
package com.obdaro.android.ui.article.views.activities

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.paywall.PaywallResponse
import com.obdaro.paywall.meter.MeterStatus

interface ArticleStream {
    fun setCurrentArticle(article: Article)
    fun scrollToArticle(index: Int)
    fun fireArticleMetric(category: Category, subcategory: Subcategory, article: Article)
    fun fireRelatedClickMetric(subcategory: Subcategory, articleTitle: String?)
    /**
     * The result is nullable, and ArticleStreamActivity passes its stream fragment's result
     * through unchanged.
     */
    fun checkPaywall(title: String): Boolean?
    fun showMeterStatus(result: PaywallResponse.Result, meterStatus: MeterStatus)
}
