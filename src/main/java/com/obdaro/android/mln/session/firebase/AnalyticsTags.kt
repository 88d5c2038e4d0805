/*
 * Holds the shared event names, screen names and parameter keys used by the analytics recorders.
 * Each value is the exact string sent, so changing one renames that event or parameter in every
 * report that uses it.
 */
package com.obdaro.android.mln.session.firebase

object AnalyticsTags {
    const val kArticleSetOpen = "article_set_open"
    const val kMainTopicGroup = "main-topic"
    const val kFrontPage = "front_page"
    const val kWeatherWidget = "weather"
    const val kPaywall = "paywall_status"
    const val kSubcategory = "subcategory"
    const val kAppOpenUser = "app_open_user"
    const val kAppOpenPush = "app_open_push"
    const val kFrontPageScreenTitle = "front_page_screen"
    const val kArticleScreenName = "article-screen"
    const val kSettingsScreenName = "settings_screen"
    const val kLoadingScreenName = "loading_screen"
    const val kImageViewerScreenTitle = "image-viewer-screen"
    const val kPaywallStatus = "paywall_status"
    const val kCategory = "category"
    const val kAppId = "app_id"
    const val kAppName = "app_name"
    /**
     * Unlike the other values, these two are capitalized words rather than snake_case keys.
     */
    const val kLauncher = "Launcher"
    const val kPush = "Push"
    const val kScrollContent = "scroll_content"
    const val kScrollDistance = "scroll_distance"
    const val kLeaveGroup = "leave_group"
}
