/*
 * Keeps small pieces of app state in a SharedPreferences that the caller passes in, most of them
 * under a key built from the TAG prefix. Every writer commits with apply, so the value is in
 * memory at once and reaches disk later. Readers fall back to a default when a key is absent. Some
 * getters create their value on first read, such as the segmentation number and the tracking id.
 * Others return null or an Optional so an absent key can be told apart from a stored default.
 * Per-subcategory access times share one prefix with the id appended, so they can be cleared
 * together.
 */
package com.obdaro.android.mln.application

import android.content.Context
import android.content.SharedPreferences
import com.google.common.base.Optional
import com.newssynergy.farm.R
import com.obdaro.android.data.tester.impl.kDebugColorOverride
import com.obdaro.android.data.tester.impl.kDebugHiddenContentOverride
import com.obdaro.android.data.tester.impl.kDebugTintOverride
import com.obdaro.android.data.tester.impl.kDebugWeatherBannerOverride
import org.threeten.bp.Instant
import java.util.Random
import java.util.UUID

/**
 * The app's state kept in its shared preferences, read and written by key. Debug overrides use the
 * keys SharedPreferencesTesterRepository clears.
 */
object Persistence {
    /**
     * Prefix of the keys defined here, which keeps these entries apart from other keys in the same
     * preferences file; changing it orphans every stored value.
     */
    const val TAG = "Persistence."

    /**
     * Legacy opt-in status (1 opted in, 2 blocked, 3 not onboarded), migrated by PushModule.
     */
    const val USER_PUSH_OPTED_IN = TAG + "USER_PUSH_OPTED_IN"

    /**
     * A key name is the stored data's identity: renaming one makes existing installs lose that
     * value and read its default.
     */
    private const val STABLE_SEGMENTATION_ID = TAG + "STABLE_SEGMENTATION_ID"
    private const val ANALYTIC_TRACKING_UUID = TAG + "ANALYTIC_TRACKING_UUID"
    private const val APP_OPEN_COUNT = TAG + "APP_OPEN_COUNT"
    private const val APP_REVIEW_REQUEST_TIME = TAG + "APP_REVIEW_REQUEST_TIME"
    /**
     * Ends with a dot because a subcategory id is appended; clearContentLastAccessed removes every
     * key that starts with this prefix.
     */
    private const val CONTENT_LAST_ACCESSED = TAG + "CONTENT_LAST_ACCESSED."
    private const val LAST_PUSH_OPENED = TAG + "LAST_PUSH_OPENED"
    private const val LAST_PUSH_SOUND = TAG + "LAST_PUSH_SOUND"
    private const val LAST_HANDLED_PUSH_UUID = TAG + "LAST_HANDLED_PUSH_UUID"
    private const val SHOW_WEATHER_TUTORIAL = TAG + "SHOW_WEATHER_TUTORIAL"
    private const val SHOW_LOCATION_TUTORIAL = TAG + "SHOW_LOCATION_TUTORIAL"
    private const val HAS_SHOWN_CCPA = TAG + "HAS_SHOWN_CCPA"
    private const val HAS_ONBOARDED_PUSH = TAG + "HAS_ONBOARDED_PUSH"
    private const val USER_PROMPTED_FOR_WEATHER = TAG + "USER_PROMPTED_FOR_WEATHER"
    private const val LAST_ONBOARDED_TIME = TAG + "LAST_ONBOARDED_TIME"
    private const val DEFERRED_REGISTER = TAG + "DEFERRED_REGISTER"
    private const val DEFERRED_UNREGISTER = TAG + "DEFERRED_UNREGISTER"
    private const val UNREGISTER_OLD_GCM_TOKEN = TAG + "UNREGISTER_OLD_GCM_TOKEN"
    private const val OLD_TOPIC_LIST = TAG + "OLD_TOPIC_LIST"
    private const val SHOW_HOME_SCREEN_SCROLLER = TAG + "SHOW_HOME_SCREEN_SCROLLER"
    private const val LOCATION_PERMISSION_REQUESTED = TAG + "LOCATION_PERMISSION_REQUESTED"
    private const val ARTICLE_FONT_SIZE_INDEX = TAG + "ARTICLE_FONT_SIZE_INDEX"
    private const val USE_DEVICE_LOCATION = TAG + "USE_DEVICE_LOCATION"
    private const val OVERRIDE_POSTAL_CODE = TAG + "OVERRIDE_POSTAL_CODE"

    /**
     * A number in 0..99 drawn once per install, for splitting users into segments.
     */
    @JvmStatic
    fun getStableSegmentationId(prefs: SharedPreferences): Int {
        // The number is drawn only when the key is missing. apply updates the in-memory map before
        // it returns, so the read below already sees the new value and later calls get the same
        // one. For example, a first draw of 42 reads as 42 on every call.
        if (!prefs.contains(STABLE_SEGMENTATION_ID)) {
            prefs.edit().putInt(STABLE_SEGMENTATION_ID, Random().nextInt(100)).apply()
        }
        return prefs.getInt(STABLE_SEGMENTATION_ID, 0)
    }

    /**
     * A random id made once per install.
     */
    @JvmStatic
    fun getAnalyticTrackingUUID(prefs: SharedPreferences): String =
        prefs.getString(ANALYTIC_TRACKING_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(ANALYTIC_TRACKING_UUID, it).apply() }

    /**
     * Adds one to the stored count, which is 0 when absent, so the first call stores 1.
     */
    @JvmStatic
    fun incrementAppOpenCount(prefs: SharedPreferences) =
        prefs.edit().putInt(APP_OPEN_COUNT, getAppOpenCount(prefs) + 1).apply()

    /**
     * An absent key reads as 0, so before any increment the count is 0.
     */
    @JvmStatic
    fun getAppOpenCount(prefs: SharedPreferences): Int = prefs.getInt(APP_OPEN_COUNT, 0)

    /**
     * Epoch milliseconds from which the in-app review may be requested again; 0 until set.
     */
    @JvmStatic
    fun getAppReviewRequestTime(prefs: SharedPreferences): Long = prefs.getLong(APP_REVIEW_REQUEST_TIME, 0L)

    /**
     * The caller supplies the absolute time; nothing here adds a delay.
     */
    @JvmStatic
    fun setAppReviewRequestTime(prefs: SharedPreferences, epochMs: Long) =
        prefs.edit().putLong(APP_REVIEW_REQUEST_TIME, epochMs).apply()

    //region content and push times; the epoch when never set

    @JvmStatic
    fun setContentLastAccessed(prefs: SharedPreferences, subcategoryId: String, time: Instant) =
        prefs.edit().putLong(CONTENT_LAST_ACCESSED + subcategoryId, time.toEpochMilli()).apply()

    /**
     * An absent key reads as the epoch, so a subcategory never opened looks older than any real
     * access.
     */
    @JvmStatic
    fun getContentLastAccessed(prefs: SharedPreferences, subcategoryId: String): Instant =
        getInstant(prefs, CONTENT_LAST_ACCESSED + subcategoryId)

    /**
     * Forgets the last access of every subcategory.
     */
    @JvmStatic
    fun clearContentLastAccessed(prefs: SharedPreferences) = prefs.edit().apply {
        // The keys are collected from prefs.all before the editor removes them, and all the
        // removals land in one commit. The first apply is Kotlin's scope function on the editor;
        // the trailing apply is the editor's commit.
        prefs.all.keys.filter { it.startsWith(CONTENT_LAST_ACCESSED) }.forEach { remove(it) }
    }.apply()

    /**
     * An instant is stored as epoch milliseconds, which drops any finer precision.
     */
    @JvmStatic
    fun getLastPushOpened(prefs: SharedPreferences): Instant = getInstant(prefs, LAST_PUSH_OPENED)

    @JvmStatic
    fun setLastPushOpened(prefs: SharedPreferences, time: Instant) =
        prefs.edit().putLong(LAST_PUSH_OPENED, time.toEpochMilli()).apply()

    @JvmStatic
    fun getLastPushSound(prefs: SharedPreferences): Instant = getInstant(prefs, LAST_PUSH_SOUND)

    @JvmStatic
    fun setLastPushSound(prefs: SharedPreferences, time: Instant) =
        prefs.edit().putLong(LAST_PUSH_SOUND, time.toEpochMilli()).apply()

    /**
     * Shared by the time getters: an absent key reads as 0, so the result is Instant.EPOCH rather
     * than null.
     */
    private fun getInstant(prefs: SharedPreferences, key: String): Instant = Instant.ofEpochMilli(prefs.getLong(key, 0L))

    //endregion

    @JvmStatic
    fun getLastHandledPushUuid(prefs: SharedPreferences): String? = prefs.getString(LAST_HANDLED_PUSH_UUID, null)

    /**
     * Passing null has the same effect as removing the key, so the getter then returns null again.
     */
    @JvmStatic
    fun setLastHandledPushUuid(prefs: SharedPreferences, uuid: String?) =
        prefs.edit().putString(LAST_HANDLED_PUSH_UUID, uuid).apply()

    //region debug overrides; null when not set

    @JvmStatic
    fun shouldShowHiddenContent(prefs: SharedPreferences): Boolean = prefs.getBoolean(kDebugHiddenContentOverride, false)

    /**
     * Stores the key even for false, and shouldShowHiddenContent cannot tell unset from false,
     * unlike the nullable debug getters below.
     */
    @JvmStatic
    fun setShowHiddenContent(prefs: SharedPreferences, show: Boolean) =
        prefs.edit().putBoolean(kDebugHiddenContentOverride, show).apply()

    /**
     * Returns null while the key is absent, so callers can tell no override from an override of
     * false.
     */
    @JvmStatic
    fun getDebugTintOverride(prefs: SharedPreferences): Boolean? = getBoolean(prefs, kDebugTintOverride)

    @JvmStatic
    fun setDebugTintOverride(prefs: SharedPreferences, inverted: Boolean) =
        prefs.edit().putBoolean(kDebugTintOverride, inverted).apply()

    /**
     * A colour as "#RRGGBB".
     */
    @JvmStatic
    fun getDebugColorOverride(prefs: SharedPreferences): String? = prefs.getString(kDebugColorOverride, null)

    /**
     * The string is stored as given; no format check is made.
     */
    @JvmStatic
    fun setDebugColorOverride(prefs: SharedPreferences, color: String) =
        prefs.edit().putString(kDebugColorOverride, color).apply()

    @JvmStatic
    fun getDebugWeatherBannerOverride(prefs: SharedPreferences): Boolean? = getBoolean(prefs, kDebugWeatherBannerOverride)

    @JvmStatic
    fun setDebugWeatherBannerOverride(prefs: SharedPreferences, visible: Boolean) =
        prefs.edit().putBoolean(kDebugWeatherBannerOverride, visible).apply()

    /**
     * Checks presence first because getBoolean alone cannot tell a stored false from a missing
     * key: an absent key gives null, a stored false gives false.
     */
    private fun getBoolean(prefs: SharedPreferences, key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    //endregion

    //region tutorials and prompts

    @JvmStatic
    fun shouldShowWeatherTutorial(prefs: SharedPreferences): Boolean = prefs.getBoolean(SHOW_WEATHER_TUTORIAL, true)

    /**
     * The getter defaults to true, so the tutorial keeps showing until false is stored here.
     */
    @JvmStatic
    fun setShowWeatherTutorial(prefs: SharedPreferences, show: Boolean) =
        prefs.edit().putBoolean(SHOW_WEATHER_TUTORIAL, show).apply()

    @JvmStatic
    fun shouldShowLocationTutorial(prefs: SharedPreferences): Boolean = prefs.getBoolean(SHOW_LOCATION_TUTORIAL, true)

    @JvmStatic
    fun setShowLocationTutorial(prefs: SharedPreferences, show: Boolean) =
        prefs.edit().putBoolean(SHOW_LOCATION_TUTORIAL, show).apply()

    /**
     * Only setOnboarded stores true for this key; clearHasShownCcpa removes it so this reads false
     * again.
     */
    @JvmStatic
    fun hasShownCcpa(prefs: SharedPreferences): Boolean = prefs.getBoolean(HAS_SHOWN_CCPA, false)

    /**
     * Removing the key rather than storing false brings back the default, which is false here
     * anyway.
     */
    @JvmStatic
    fun clearHasShownCcpa(prefs: SharedPreferences) = prefs.edit().remove(HAS_SHOWN_CCPA).apply()

    @JvmStatic
    fun setUserPromptedForWeather(prefs: SharedPreferences, prompted: Boolean) =
        prefs.edit().putBoolean(USER_PROMPTED_FOR_WEATHER, prompted).apply()

    /**
     * Writes the same key that setOnboarded sets and hasOnboardedPush reads.
     */
    @JvmStatic
    fun setUserHasOnboarded(prefs: SharedPreferences, onboarded: Boolean) =
        prefs.edit().putBoolean(HAS_ONBOARDED_PUSH, onboarded).apply()

    @JvmStatic
    fun clearHasOnboardedPush(prefs: SharedPreferences) = prefs.edit().remove(HAS_ONBOARDED_PUSH).apply()

    @JvmStatic
    fun hasOnboardedPush(prefs: SharedPreferences): Boolean = prefs.getBoolean(HAS_ONBOARDED_PUSH, false)

    @JvmStatic
    fun isUserPromptedForWeather(prefs: SharedPreferences): Boolean = prefs.getBoolean(USER_PROMPTED_FOR_WEATHER, false)

    /**
     * Epoch milliseconds when the warm welcome (onboarding) last finished; 0 until then.
     */
    @JvmStatic
    fun getLastOnboardedTime(prefs: SharedPreferences): Long = prefs.getLong(LAST_ONBOARDED_TIME, 0L)

    /**
     * The warm welcome finished at [epochMs]: its prompts (push, weather, CCPA) are done until the
     * tester tool resets them.
     */
    @JvmStatic
    fun setOnboarded(prefs: SharedPreferences, epochMs: Long) = prefs.edit()
        .putLong(LAST_ONBOARDED_TIME, epochMs)
        .putBoolean(HAS_ONBOARDED_PUSH, true)
        .putBoolean(USER_PROMPTED_FOR_WEATHER, true)
        .putBoolean(HAS_SHOWN_CCPA, true)
        .apply()

    @JvmStatic
    fun getLocationPermissionRequested(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(LOCATION_PERMISSION_REQUESTED, false)

    /**
     * Takes no flag, so it can only record that the request happened.
     */
    @JvmStatic
    fun setLocationPermissionRequested(prefs: SharedPreferences) =
        prefs.edit().putBoolean(LOCATION_PERMISSION_REQUESTED, true).apply()

    //endregion

    //region push

    @JvmStatic
    fun getUserOptInStatus(prefs: SharedPreferences): Int = prefs.getInt(USER_PUSH_OPTED_IN, 0)

    /**
     * Channel ids waiting for the topic manager to know them before they are subscribed.
     */
    @JvmStatic
    fun getDeferredRegistrationRequests(prefs: SharedPreferences): Set<String> = getSet(prefs, DEFERRED_REGISTER)

    /**
     * Adds the id to the stored set; an id already there is kept once, since a set holds no
     * duplicates.
     */
    @JvmStatic
    fun requestDeferredRegister(prefs: SharedPreferences, channelId: String) = addToSet(prefs, DEFERRED_REGISTER, channelId)

    /**
     * Drops the whole set, including any id added since the caller last read it.
     */
    @JvmStatic
    fun clearDeferredRegisterRequests(prefs: SharedPreferences) = prefs.edit().remove(DEFERRED_REGISTER).apply()

    /**
     * Channel ids to unregister once a push token is at hand.
     */
    @JvmStatic
    fun getDeferredUnregisterRequests(prefs: SharedPreferences): Set<String> = getSet(prefs, DEFERRED_UNREGISTER)

    @JvmStatic
    fun requestDeferredUnregister(prefs: SharedPreferences, channelId: String) = addToSet(prefs, DEFERRED_UNREGISTER, channelId)

    @JvmStatic
    fun clearDeferredUnregisterRequests(prefs: SharedPreferences) = prefs.edit().remove(DEFERRED_UNREGISTER).apply()

    @JvmStatic
    fun clearUnregisterOldGCMToken(prefs: SharedPreferences) = prefs.edit().remove(UNREGISTER_OLD_GCM_TOKEN).apply()

    /**
     * Read-only here: returns the stored set, or an empty set, never null.
     */
    @JvmStatic
    fun getOldTopicList(prefs: SharedPreferences): Set<String> = getSet(prefs, OLD_TOPIC_LIST)

    @JvmStatic
    fun getShouldShowHomeScreenScroller(prefs: SharedPreferences): Boolean = prefs.getBoolean(SHOW_HOME_SCREEN_SCROLLER, false)

    @JvmStatic
    fun setShouldShowHomeScreenScroller(prefs: SharedPreferences, show: Boolean) =
        prefs.edit().putBoolean(SHOW_HOME_SCREEN_SCROLLER, show).apply()

    /**
     * Turns an absent key into an empty set so callers never handle null.
     */
    private fun getSet(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key, null) ?: emptySet()

    // A copy is stored: the set the preferences return must not be changed in place.
    private fun addToSet(prefs: SharedPreferences, key: String, value: String) =
        prefs.edit().putStringSet(key, getSet(prefs, key) + value).apply()

    //endregion

    /**
     * Index 0..4 of the article text size; 0 is the base size.
     */
    @JvmStatic
    fun getArticleFontSizeIndex(prefs: SharedPreferences): Int = prefs.getInt(ARTICLE_FONT_SIZE_INDEX, 0)

    /**
     * Stores the index as given; the 0..4 range is not enforced here.
     */
    @JvmStatic
    fun setArticleFontSizeIndex(prefs: SharedPreferences, index: Int) =
        prefs.edit().putInt(ARTICLE_FONT_SIZE_INDEX, index).apply()

    /**
     * Whether the device location (rather than a postal code) fills weather page requests.
     */
    @JvmStatic
    fun shouldUseDeviceLocation(prefs: SharedPreferences): Boolean = prefs.getBoolean(USE_DEVICE_LOCATION, true)

    /**
     * Wraps the stored postal code in a Guava Optional, which is absent when no code was saved.
     */
    @JvmStatic
    fun getOverridePostalCode(prefs: SharedPreferences): Optional<String> =
        Optional.fromNullable(prefs.getString(OVERRIDE_POSTAL_CODE, null))

    /**
     * The user's choice on the CCPA controls screen; tracking is allowed until the user turns it
     * off.
     */
    @JvmStatic
    fun getCcpaCanTrack(prefs: SharedPreferences, context: Context): Boolean =
        prefs.getBoolean(context.getString(R.string.PREFS_CCPA_CAN_TRACK), true)
}
