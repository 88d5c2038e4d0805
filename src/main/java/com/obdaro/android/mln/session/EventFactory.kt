/*
 * Creates analytics Event objects, one method per screen or user action, each timestamped with
 * clock.instant() at the moment of the call. Injecting a fixed Clock therefore gives fixed
 * timestamps. Screens become ViewEvent or NavigationViewEvent, and most actions become a
 * GenericRecordableEvent made of a category, an action and a label string. Some actions have their
 * own event types, which receive the domain objects or fields they need. Nullable strings used as
 * labels are turned into empty strings where the event needs a non-null value.
 */
package com.obdaro.android.mln.session

import com.obdaro.android.data.push.PushUtils
import com.obdaro.android.mln.session.events.Event
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.session.events.generic.PushSubscriptionEvent
import com.obdaro.android.mln.session.events.generic.RelatedArticleClickEvent
import com.obdaro.android.mln.session.events.view.ArticleScrollEvent
import com.obdaro.android.mln.session.events.view.ArticleViewEvent
import com.obdaro.android.mln.session.events.view.ImageScreenEvent
import com.obdaro.android.mln.session.events.view.NavigationViewEvent
import com.obdaro.android.mln.session.events.view.ViewEvent
import com.obdaro.android.mln.session.firebase.AnalyticsTags
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import org.threeten.bp.Clock

/**
 * Builds the events the app records on its session, each stamped with the session's clock.
 */
class EventFactory(private val clock: Clock) {

    /**
     * A plain view event that carries only a screen name.
     */
    fun createLoadingScreenViewEvent(): Event =
        ViewEvent(clock.instant(), AnalyticsTags.kLoadingScreenName)

    /**
     * The front page has no category or subcategory, so both are passed as null, unlike
     * createArticleSetOpenEvent.
     */
    fun createFrontPageViewEvent(): Event =
        NavigationViewEvent(clock.instant(), AnalyticsTags.kFrontPageScreenTitle, null, null)

    fun createSettingScreenViewEvent(): Event =
        ViewEvent(clock.instant(), AnalyticsTags.kSettingsScreenName)

    /**
     * Only the names are recorded, not the category and subcategory objects.
     */
    fun createArticleSetOpenEvent(category: Category, subcategory: Subcategory): Event =
        NavigationViewEvent(clock.instant(), AnalyticsTags.kArticleScreenName, category.name, subcategory.name)

    /**
     * Receives the full objects, so ArticleViewEvent can read whatever article details it needs.
     */
    fun createArticleViewEvent(category: Category, subcategory: Subcategory, article: Article): Event =
        ArticleViewEvent(clock.instant(), category, subcategory, article)

    fun createImageScreenEvent(category: Category, subcategory: Subcategory, title: String?): Event =
        ImageScreenEvent(clock.instant(), category.name, subcategory.name)

    /**
     * The range is widened to Long for ArticleScrollEvent.
     */
    fun createArticleScrollEvent(subcategory: Subcategory, range: Int): Event =
        ArticleScrollEvent(clock.instant(), subcategory.subcategoryType, subcategory.name, range.toLong())

    /**
     * The label joins the subcategory type's display name, the subcategory name and the range. For
     * example, a subcategory named Local scrolled to range 3 gives "<display name>/Local : 3".
     */
    fun createStreamScrollEvent(subcategory: Subcategory, range: Int): Event =
        GenericRecordableEvent(clock.instant(), "Navigation", "Scrolled Stream",
            "${SubcategoryType.getDisplayableName(subcategory.subcategoryType)}/${subcategory.name} : $range")

    fun createCategoryOpenEvent(category: Category): Event =
        GenericRecordableEvent(clock.instant(), "Navigation", "Category Open", category.name)

    /**
     * A missing title is recorded as an empty string.
     */
    fun createRelatedArticleClickEvent(subcategory: Subcategory, articleTitle: String?): Event =
        RelatedArticleClickEvent(clock.instant(), subcategory, articleTitle ?: "")

    /**
     * A null URL becomes an empty label, so the event is still recorded.
     */
    fun createWebPageViewedEvent(url: String?): Event =
        GenericRecordableEvent(clock.instant(), "Navigation", "Web Page Viewed", url ?: "")

    /**
     * The label is a fixed tag, so every widget click is recorded the same way.
     */
    fun createWeatherWidgetClickedEvent(): Event =
        GenericRecordableEvent(clock.instant(), "Navigation", "Widget Click", AnalyticsTags.kWeatherWidget)

    /**
     * The label names the media, for example "News/Local/Storm footage".
     */
    fun createMediaViewEvent(categoryName: String?,
                             subcategoryName: String?,
                             title: String?,
                             mediaUrl: String?,
                             mediaType: MediaItem.MediaType): Event =
        GenericRecordableEvent(clock.instant(), "Media", "View ${mediaType.name.lowercase()}",
            "$categoryName/$subcategoryName/${title ?: mediaUrl}")

    /**
     * A null link becomes an empty label.
     */
    fun createContentShareEvent(link: String?): Event =
        GenericRecordableEvent(clock.instant(), "Share", "Content Share", link ?: "")

    /**
     * The label names both states, for example "Opted out -> Opted in".
     */
    fun createPushOptEvent(prevPushStatus: Int,
                           newPushStatus: Int): Event =
        GenericRecordableEvent(clock.instant(), "Application", "Push Opt",
            "${PushUtils.getOptionString(prevPushStatus)} -> ${PushUtils.getOptionString(newPushStatus)}")

    /**
     * Records the channel and the new subscription state, not the previous one.
     */
    fun createPushSubscriptionEvent(channelId: String, isSubscribed: Boolean): Event =
        PushSubscriptionEvent(clock.instant(), channelId, isSubscribed)

    /**
     * An app-internal milestone, such as the end of loading, named by where it happened.
     */
    fun createInternalEvent(source: String, message: String): Event =
        GenericRecordableEvent(clock.instant(), "Internal", source, message)
}
