/*
 * Makes one article read into a view event that both Quantcast and Chartbeat accept. It copies the
 * article's fields when the event is built.
 */
package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.chartbeat.ChartbeatArticleEvent
import com.obdaro.android.mln.session.firebase.AnalyticsTags
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import org.threeten.bp.Instant

/**
 * An article was read. Its section is the subcategory path, for example "News/Local".
 */
class ArticleViewEvent(timestamp: Instant,
                       category: Category,
                       subcategory: Subcategory,
                       article: Article
) : ViewEvent(timestamp, AnalyticsTags.kArticleScreenName), ChartbeatArticleEvent {

    override val link: String? = article.link
    override val title: String? = article.title
    override val author: String? = article.author
    override val section: String? = "${category.name}/${subcategory.name}"

    /**
     * Built once, for example "News - Local - " followed by the article screen name; Quantcast
     * gets this in place of the bare screen title.
     */
    private val navigationContext =
        "${category.name} - ${subcategory.name} - ${AnalyticsTags.kArticleScreenName}"

    override fun getNavigationContextString(): String = navigationContext
}
