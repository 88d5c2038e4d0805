/*
 * Builds analytics payloads: each function wraps its arguments, plus fixed labels, in one of the
 * CustomEventData subtypes, and callers such as the scroll metrics hand the result to
 * TrackEventUseCase. The object holds no state, so its functions can be called in any order. Null
 * input is handled in two ways: some functions replace a null URL or title with "unknown", while a
 * null category or subcategory name inside a string template renders as the text "null".
 */
package com.obdaro.android.domain.analytics

import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.ChangeGroupEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.obdaro.android.data.analytics.model.impl.PaywallEventData
import com.obdaro.android.data.analytics.model.impl.RelatedArticleClickEventData
import com.obdaro.android.data.analytics.model.impl.ScreenViewEventData
import com.obdaro.android.data.analytics.model.impl.ScrollContentEventData
import com.obdaro.android.data.analytics.model.impl.SelectContentEventData
import com.obdaro.android.data.analytics.model.impl.ShareEventData
import com.obdaro.android.data.analytics.model.impl.ViewContentEventData
import com.obdaro.android.mln.session.events.generic.PaywallEvent
import com.obdaro.mlndata.content.SubcategoryType

object CustomEventDataMapper {

    /**
     * A push open records the source "Push" with the caller's details, while a launcher open
     * (below) uses the fixed detail "front_page".
     */
    fun mapAppOpenFromPushEventData(pushDetails: String): CustomEventData {
        return AppOpenEventData("Push", pushDetails)
    }

    fun mapAppOpenFromLauncherEventData(): CustomEventData {
        return AppOpenEventData("Launcher", "front_page")
    }

    fun mapSettingScreenViewEvent(): CustomEventData {
        return ScreenViewEventData("settings_screen")
    }

    /**
     * The category name fills both of the first two fields, so the event carries it twice; the
     * subcategory and weather mappers follow the same pattern with their own type.
     */
    fun mapCategorySelectedEvent(categoryName: String): CustomEventData {
        return SelectContentEventData(
            categoryName,
            categoryName,
            SelectContentEventData.Type.CATEGORY
        )
    }

    fun mapSubcategorySelectedEvent(subcategoryName: String): CustomEventData {
        return SelectContentEventData(subcategoryName,
            subcategoryName,
            SelectContentEventData.Type.SUBCATEGORY)
    }

    /**
     * Reorders its arguments into mapMediaOpenEvent's order, URL first, and fixes the type to
     * VIDEO.
     */
    fun mapVideoViewContent(categoryName: String,
                subcategoryName: String,
                title: String,
                videoUrl: String?): CustomEventData {
        return mapMediaOpenEvent(videoUrl,
            title,
            categoryName,
            subcategoryName,
            ViewContentEventData.Type.VIDEO)
    }

    fun mapAudioMediaOpenEvent(categoryName: String?,
                               subcategoryName: String?,
                               audioUrl: String?,
                               audioTitle: String?): CustomEventData {
        return mapMediaOpenEvent(audioUrl,
            audioTitle,
            categoryName,
            subcategoryName,
            ViewContentEventData.Type.AUDIO)
    }

    /**
     * Shared by the video and audio mappers: a null URL or title becomes "unknown", and the label
     * puts the subcategory first, e.g. subcategory "Local" and category "News" give "Local -
     * News", with two spaces after the dash.
     */
    fun mapMediaOpenEvent(mediaUrl: String?,
                          mediaTitle: String?,
                          categoryName: String?,
                          subcategoryName: String?,
                          mediaType: ViewContentEventData.Type
    ): CustomEventData {
        return ViewContentEventData(
            mediaUrl ?: "unknown",
            mediaTitle ?: "unknown",
            "$subcategoryName -  $categoryName",
            mediaType
        )
    }

    fun mapLoadingScreenViewEvent(): CustomEventData {
        return ScreenViewEventData("loading_screen")
    }

    fun mapRelatedArticleClickEvent(subcategoryName: String, articleTitle: String): CustomEventData {
        return RelatedArticleClickEventData(subcategoryName, articleTitle)
    }

    /**
     * The URL is non-null here, so only the title falls back to "unknown"; the label is built as
     * in mapMediaOpenEvent.
     */
    fun mapVideoOpenEvent(videoUrl: String,
                          videoTitle: String?,
                          categoryName: String,
                          subcategoryName: String): CustomEventData {
        return ViewContentEventData(
            videoUrl,
            videoTitle ?: "unknown",
            "$subcategoryName -  $categoryName",
            ViewContentEventData.Type.VIDEO
        )
    }

    /**
     * The content label joins SubcategoryType.getDisplayableName of the type and the subcategory
     * name with a slash, and the Int range from ArticleScrollMetric widens to Long for the event.
     */
    fun mapArticleScrollEvent(subcategoryName: String?,
                              subcategoryType: SubcategoryType?,
                              range: Int): CustomEventData {
        return ScrollContentEventData(
            SubcategoryType.getDisplayableName(subcategoryType) + "/" + subcategoryName,
            ScrollContentEventData.Type.ARTICLE,
            range.toLong()
        )
    }

    /**
     * Same label and range handling as mapArticleScrollEvent, differing only in the STREAM type;
     * ScrollMetric calls it.
     */
    fun mapStreamScrollEvent(subcategoryName: String?,
                             subcategoryType: SubcategoryType?,
                             range: Int): CustomEventData {
        return ScrollContentEventData(
            SubcategoryType.getDisplayableName(subcategoryType) + "/" + subcategoryName,
            ScrollContentEventData.Type.STREAM,
            range.toLong()
        )
    }

    /**
     * PaywallEvent.converStatusToLabel turns the status into a label, and the payload carries only
     * that label.
     */
    fun mapPaywallEvent(status: PaywallEvent.Status): CustomEventData {
        return PaywallEventData(PaywallEvent.converStatusToLabel(status))
    }

    fun mapShareEvent(shareType: String,shareVia: String) : CustomEventData {
        return ShareEventData(shareType,shareVia)
    }

    fun mapArticleViewEvent(categoryName: String?,
                            subcategoryName: String?,
                            articleLink: String?,
                            articleTitle: String?): CustomEventData {
        // Here the label starts with the category, e.g. "News -  Local", the reverse of the media
        // mappers' order.
        return ViewContentEventData(
            articleLink ?: "unknown",
            articleTitle ?: "unknown",
            "$categoryName -  $subcategoryName",
            ViewContentEventData.Type.ARTICLE
        )
    }

    /**
     * The screen name ends in " - article-screen " with a trailing space, and differs from the
     * image-viewer name only in this suffix.
     */
    fun mapArticleScreenView(categoryName: String, subcategoryName: String): CustomEventData {
        return ScreenViewEventData(
            "$subcategoryName -  $categoryName - article-screen "
        )
    }

    fun mapImageViewerScreenViewEvent(categoryName: String, subcategoryName: String): CustomEventData {
        return ScreenViewEventData(
            "$subcategoryName -  $categoryName" + " - image-viewer-screen"
        )
    }

    /**
     * Joining and leaving the fixed "main-topic" group differ only in the Boolean flag;
     * mapIsJoiningGroupEvent takes any group id.
     */
    fun mapJoinMainTopicGroupEvent(): CustomEventData = ChangeGroupEventData("main-topic", true)

    fun mapLeaveMainTopicGroupEvent(): CustomEventData = ChangeGroupEventData("main-topic", false)

    fun mapIsJoiningGroupEvent(groupId: String, isJoining: Boolean): CustomEventData {
        return ChangeGroupEventData(groupId, isJoining)
    }

    fun mapWeatherWidgetClickedEvent(): CustomEventData {
        return SelectContentEventData("weather", "weather", SelectContentEventData.Type.WEATHER)
    }
}
