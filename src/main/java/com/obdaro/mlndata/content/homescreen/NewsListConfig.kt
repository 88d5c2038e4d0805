/*
 * Holds the news-list widget settings: Gson binds the JSON to Data, and parseConfig turns that
 * into the NewsListConfig a widget reads its hero flag and article count from.
 */
package com.obdaro.mlndata.content.homescreen

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.math.max

class NewsListConfig(val hasHero: Boolean, val articleCount: Int) : WidgetConfig {

    override fun toString() = "NewsListConfig(hero:$hasHero, articles:$articleCount)"

    /**
     * For example, article_count 0 or -2 yields 1, while 4 stays 4.
     */
    class Data(
            @SerializedName("hero") @Expose val hasHero: Boolean,
            @SerializedName("article_count") @Expose val articleCount: Int,
            @Expose val name: String?) {
        // at least one article is always shown
        fun parseConfig(): NewsListConfig = NewsListConfig(hasHero, max(1, articleCount))
        /**
         * name appears only in this text; parseConfig does not carry it over.
         */
        override fun toString(): String = "NewsListConfigData(\"$name\", hero:$hasHero, articles:$articleCount)"
    }
}
