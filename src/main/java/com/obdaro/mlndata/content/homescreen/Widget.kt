/*
 * Models homescreen widgets: Gson binds raw JSON to Data, and parseWidget validates it, builds the
 * matching Widget and reports at most one problem to the shared ParseState. Only NEWS_LIST is
 * recognised, so parseWidget only ever builds a NewsListWidget and returns null otherwise.
 */
package com.obdaro.mlndata.content.homescreen

import com.obdaro.mlndata.content.uri.MlnNavUri
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale

sealed class Widget {
    abstract val id: String
    abstract val position: Int
    abstract val live: Boolean
    abstract val contentUri: String
    abstract val title: String?

    enum class Type {
        NEWS_LIST
    }

    class NewsListWidget(
        override val id: String,
        override val position: Int,
        override val live: Boolean,
        override val contentUri: String,
        override val title: String?,
        val hasHero: Boolean,
        val articleCount: Int
    ) : Widget()

    class Data(
        @Expose val id: String?,
        @Expose val position: Int?,
        @Expose val type: String?,
        @Expose val live: Boolean?,
        @Expose val title: String?,
        @Expose @SerializedName("category_id") val categoryId: String?,
        @Expose @SerializedName("subcategory_id") val subcategoryId: String?,
        @Expose val config: JsonElement?
    ) {

        /**
         * roughUri is joined as plain text for logging, not built by MlnNavUri.
         */
        override fun toString() =
            """Widget("$id", $type): live,$live, position:$position, roughUri:~nav://$categoryId/$subcategoryId, config:{$config}"""

        fun parseWidget(
            state: HsConfigGsonAdapter.ParseState
        ): Widget? {
            // Both are set inside the try so the catch can overwrite problem, and both feed the
            // single report at the end.
            var problem: ParseIssue.Error?
            var widget: Widget? = null
            try {
                val typeEnum = try {
                    // Matching ignores case, so "news_list" gives NEWS_LIST; an unknown name makes
                    // valueOf throw, which becomes null here so it reports WIDGET_UNKNOWN_TYPE
                    // rather than UNEXPECTED_EXCEPTION.
                    type?.uppercase(Locale.ROOT)?.let { Type.valueOf(it) }
                } catch (ex: IllegalArgumentException) {
                    null
                }

                problem = id.let {
                    // Checks run in this order and only the first failure counts, so a widget
                    // lacking both id and live reports just WIDGET_MISSING_ID; a position of 0
                    // passes.
                    when {
                        it == null -> ParseIssue.Reason.WIDGET_MISSING_ID
                        position == null -> ParseIssue.Reason.WIDGET_MISSING_POSITION
                        position < 0 -> ParseIssue.Reason.WIDGET_INVALID_POSITION
                        typeEnum == null -> ParseIssue.Reason.WIDGET_UNKNOWN_TYPE
                        live == null -> ParseIssue.Reason.WIDGET_MISSING_LIVE
                        categoryId == null -> ParseIssue.Reason.WIDGET_MISSING_CATEGORY_ID
                        subcategoryId == null -> ParseIssue.Reason.WIDGET_MISSING_SUBCATEGORY_ID
                        config == null -> ParseIssue.Reason.WIDGET_MISSING_CONFIG
                        else -> null
                    }?.let { reason ->
                        ParseIssue.Error(reason, data = this)
                    }
                }
                // The URI is built before the problem check, so it runs even for invalid widgets,
                // and an exception from it goes to the catch and replaces any problem found above.
                val rawUri = MlnNavUri(
                    categoryId,
                    subcategoryId
                ).asStringUrl()
                if (problem == null && typeEnum == Type.NEWS_LIST) {
                    // Only the config subtree is bound, through the shared Gson context; a failure
                    // here also ends in the catch.
                    val configData = state.context.deserialize<NewsListConfig.Data>(
                        config, NewsListConfig.Data::class.java
                    )
                    val config = configData.parseConfig()
                    // The !! cannot fail, since problem == null means id, position and live were
                    // all found non-null.
                    widget = NewsListWidget(
                        id!!,
                        position!!,
                        live!!,
                        rawUri,
                        title = title,
                        hasHero = config.hasHero,
                        articleCount = config.articleCount
                    )
                }
            } catch (ex: Exception) {
                // The whole Data is kept as the issue's data, and widget stays null because its
                // assignment is the last step of the try.
                problem = ParseIssue.Error(ParseIssue.Reason.UNEXPECTED_EXCEPTION, cause = ex, data = this)
            }
            // A widget that failed returns null, and its single issue is filed here.
            problem?.let { state.addIssue(it) }
            return widget
        }
    }
}
