/*
 * Turns analytics event objects into Firebase Analytics event names paired with Bundle-filling
 * lambdas. Each mapper returns a name plus a Bundle receiver lambda, so parameters are only
 * written when a caller applies that lambda to a Bundle. mapEventToLogEvent picks the name and
 * keys from the event's subtype, and mapDedicatedOpenEvent gives app opens a separate name based
 * on their origin. mapFrontPageViewEvent builds a screen-view event that can be passed back into
 * mapEventToLogEvent. Every string parameter goes through customString, which shortens long values
 * before storing them.
 */
package com.obdaro.android.data.analytics.mapper

import android.os.Bundle
import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.ChangeGroupEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.obdaro.android.data.analytics.model.impl.PaywallEventData
import com.obdaro.android.data.analytics.model.impl.ScreenViewEventData
import com.obdaro.android.data.analytics.model.impl.ScrollContentEventData
import com.obdaro.android.data.analytics.model.impl.SelectContentEventData
import com.obdaro.android.data.analytics.model.impl.ShareEventData
import com.obdaro.android.data.analytics.model.impl.ViewContentEventData
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseEventMapper {
    /**
     * Map CustomEventData to Pair of FirebaseAnalytics event name and its Bundle params
     */
    fun mapEventToLogEvent(event: CustomEventData): Pair<String, Bundle.() -> Unit> {
        // The when needs no else branch because CustomEventData is sealed and every direct subtype
        // has a branch here.
        return when (event) {

            /**
             * Use [com.google.firebase.analytics.FirebaseAnalytics.Param] predefined class params
             * to make it easier to find Bundle's constants
             */
            is SelectContentEventData -> {
                // RelatedArticleClickEventData subclasses SelectContentEventData, so it also lands
                // in this branch with content type "related_article".
                FirebaseAnalytics.Event.SELECT_CONTENT to {
                    customString(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                    customString(FirebaseAnalytics.Param.ITEM_NAME, event.contentName)
                    // Enum names are lowercased, so SUBCATEGORY is sent as "subcategory".
                    customString(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
                }
            }

            is ScreenViewEventData -> {
                FirebaseAnalytics.Event.SCREEN_VIEW to {
                    customString(FirebaseAnalytics.Param.SCREEN_NAME, event.screenName)
                }
            }

            is AppOpenEventData -> {
                FirebaseAnalytics.Event.APP_OPEN to {
                    // The origin goes under ITEM_ID and the destination under ITEM_NAME.
                    customString(FirebaseAnalytics.Param.ITEM_ID, event.openFromName)
                    customString(FirebaseAnalytics.Param.ITEM_NAME, event.openToName)
                }
            }

            is PaywallEventData -> {
                "paywall_status" to {
                    customString("paywall_status", event.paywallStatus)
                }
            }

            is ChangeGroupEventData -> {
                (if (event.isJoining) "join_group" else "leave_group") to {
                    // The event name comes from isJoining, while the group is always stored under
                    // "group_id".
                    customString("group_id", event.group)
                }
            }

            is ShareEventData -> {
                FirebaseAnalytics.Event.SHARE to {
                    customString(FirebaseAnalytics.Param.ITEM_ID, event.itemId)
                    customString(FirebaseAnalytics.Param.ITEM_NAME, event.itemName)
                    // Content type and method are fixed values here rather than fields of the
                    // event.
                    customString(FirebaseAnalytics.Param.CONTENT_TYPE, "news")
                    customString(FirebaseAnalytics.Param.METHOD, "android")
                }
            }

            is ViewContentEventData -> {
                FirebaseAnalytics.Event.VIEW_ITEM to {
                    customString(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                    customString(FirebaseAnalytics.Param.ITEM_NAME, event.contentName)
                    customString(FirebaseAnalytics.Param.ITEM_CATEGORY, event.contentCategory)
                    customString(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
                }
            }

            is ScrollContentEventData -> {
                "scroll_content" to {
                    customString(FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                    customString(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
                    // Distance is stored as a Long, so it skips the customString length limit.
                    putLong("scroll_distance", event.distance)
                }
            }
        }
    }

    /**
     * App open is mapped to a dedicated event, either "push notification" or "user launch"
     */
    fun mapDedicatedOpenEvent(event: AppOpenEventData): Pair<String, Bundle.() -> Unit> {
        // The comparison is exact and case-sensitive, so "push" or any other origin gives
        // app_open_user.
        val eventName = if (event.openFromName == "Push") "app_open_push" else "app_open_user"
        return eventName to {
            customString(FirebaseAnalytics.Param.ITEM_NAME, event.openToName)
        }
    }

    /**
     * Passing the result to mapEventToLogEvent yields a SCREEN_VIEW event with this screen name.
     */
    fun mapFrontPageViewEvent(): CustomEventData {
        return ScreenViewEventData(
            screenName = "front_page_screen"
        )
    }

    /**
     * Custom String, which trims values if its too long
     */
    private fun Bundle.customString(key: String, value: String) {
        // Values of 100 or more characters keep only the first 99, so both a 150-character and a
        // 100-character value become 99; a 99-character value is unchanged.
        putString(key, if (value.length >= 100) value.subSequence(0, 99).toString() else value)
    }
}
