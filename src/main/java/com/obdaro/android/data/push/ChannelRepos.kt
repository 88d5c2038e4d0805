/*
 * Builds SharedPrefJsonRepo instances that store push state and channel lists as JSON, all using
 * the gson from ChannelUtils. The state, topic and user-topic repos share one preferences file and
 * keep apps apart by appending the app id to each key prefix. The appId argument defaults to the
 * buildAppId given at construction.
 */
package com.obdaro.android.data.push

import android.content.Context
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.ChannelUtils
import com.obdaro.mlndata.channels.utils.JsonRepo
import timber.log.Timber

class ChannelRepos(val buildAppId: String) {
    /**
     * Preferences file shared by the state, topic and user-topic repos, so only their keys tell
     * their data apart.
     */
    private val REPO_NAME = "com.obdaro.android.mln.ChannelRepos.DEFAULT_REPOS"


    private val MAIN_JSON_REPO_KEY = "MAIN_STORE"
    fun stateRepo(context: Context, appId: String = buildAppId): JsonRepo<PushManager.State> {
        Timber.v("building state repo for app:$appId")
        // The key is prefix plus appId with no separator, e.g. appId "a1" gives the key
        // "MAIN_STOREa1".
        return SharedPrefJsonRepo(ChannelUtils.gson(), PushManager.State::class.java, context, REPO_NAME, MAIN_JSON_REPO_KEY + appId)
    }

    private val TOPIC_JSON_REPO_KEY = "TOPIC_STORE"
    fun topicRepo(context: Context, appId: String = buildAppId): JsonRepo<List<TopicChannel>> {
        Timber.v("building topic repo for app:$appId")
        // The list type is passed instead of a Class so the repo can read and write a List of
        // TopicChannel.
        return SharedPrefJsonRepo(ChannelUtils.gson(), TopicChannel.LIST_TYPE, context, REPO_NAME, TOPIC_JSON_REPO_KEY + appId)
    }

    private val USER_TOPIC_JSON_REPO_KEY = "USER_TOPIC_STORE"
    fun userTopicRepo(context: Context, appId: String = buildAppId): JsonRepo<List<UserChannel>> {
        Timber.v("building user topic repo for app:$appId")
        // Same element type as the weather repo, but kept in the shared file under a per-app key.
        return SharedPrefJsonRepo(ChannelUtils.gson(), UserChannel.LIST_TYPE, context, REPO_NAME, USER_TOPIC_JSON_REPO_KEY + appId)
    }

    /**
     * This file name and key are fixed strings, so every call reads and writes the same entry.
     */
    private val WEATHER_REPO = "ApplicationUserChannelStore.SHARED_PREFS_KEY"
    private val WEATHER_JSON_REPO_KEY = "ApplicationUserChannelStore.PREFS_CHANNEL_LIST"
    // Weather channels live in one fixed store; appId is only logged
    fun weatherRepo(context: Context, appId: String = buildAppId): JsonRepo<List<UserChannel>> {
        Timber.v("building weather repo for app:$appId")
        return SharedPrefJsonRepo(ChannelUtils.gson(), UserChannel.LIST_TYPE, context, WEATHER_REPO, WEATHER_JSON_REPO_KEY)
    }
}
