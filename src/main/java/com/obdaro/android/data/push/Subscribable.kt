/*
 * Lets a UI component subscribe to and unsubscribe from news topics and weather channels, and
 * check whether it is subscribed, without keeping any state of its own. Every member has a body,
 * so an implementer gets all of this behaviour just by declaring the interface. Shared state lives
 * in ModuleManager.pushModule.pushManager, through its topicManager and weatherManager. Each
 * subscribe call first checks push permission: the notification channel on API 26 and up, or the
 * master push flag below that. If push is off, it shows a dialog and returns false. Only after
 * that does it check that the id is tracked and update the subscription.
 */
package com.obdaro.android.data.push

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ChannelType
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import com.newssynergy.farm.R

import rx.Observable

import timber.log.Timber

/**
 * Subscribable handles push subscriptions to topics and weather channels.
 */
interface Subscribable {

    /**
     * Kept in the companion so callers can open the notification settings screen without an
     * implementing instance; onSystemPushOff calls it after the user agrees.
     */
    companion object {
        /** Shunt the managed settings activity so that the app's notification settings can be modified. */
        fun shuntToSettings(context: Context) {
            val i = Intent()
            // These literals are the values of the platform's
            // Settings.ACTION_APP_NOTIFICATION_SETTINGS action and Settings.EXTRA_APP_PACKAGE
            // extra, so the screen opens on this app's own notification settings.
            i.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            i.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            context.startActivity(i)
        }
    }

    /** Stream broadcasts push update result objects */
    val pushStreamObservable: Observable<PushManager.UpdateResult>
        get() = ModuleManager.pushModule.pushManager.pushStatusStream

    /** enablePush: Enable push */
    fun enablePush() {
        // Only flips the push manager's master flag; it neither subscribes to a channel nor
        // changes any system notification channel.
        ModuleManager.pushModule.pushManager.setPushEnabled(true)
    }

    /** isPushChannelEnabled: On API 26 & up checks if the notification channel for [type] is enabled, below that checks master push. */
    fun isPushChannelEnabled(context: Context, type: PushType): Boolean {
        // The branch follows where notifications can be turned off. From API 26 the user can
        // disable one notification channel, so that channel decides the answer. Below API 26 only
        // the push manager's master flag does.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NEWS and OTHER share the alert channel, so for example disabling the alert channel
            // makes both report false, while WEATHER reads only the weather channel.
            val channelId = when(type) {
                PushType.WEATHER -> context.getString(R.string.wx_notification_channel_id)
                PushType.NEWS, PushType.OTHER -> context.getString(R.string.alert_notification_channel_id)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.isChannelEnabled(channelId)
        } else {
            // Below API 26 the PushType is ignored, so WEATHER and NEWS give the same result.
            ModuleManager.pushModule.pushManager.isPushEnabled
        }
    }

    /** isWeatherPushEnabled: Check if weather alerts and system notifications are enabled for weather push. */
    fun isWeatherPushEnabled(context: Context): Boolean {
        // The weather-alerts setting is checked first. When it is off the result is false without
        // reading any notification state.
        return if (ModuleManager.weatherModule.isWeatherAlertsEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The as? cast yields null if the service is not a NotificationManager, and the
                // elvis below then turns that into false instead of throwing.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notificationManager?.let {
                    val channelId = context.getString(R.string.wx_notification_channel_id)
                    it.isChannelEnabled(channelId)
                } ?: false
            } else {
                ModuleManager.pushModule.pushManager.isPushEnabled
            }
        } else {
            false
        }
    }

    /** getNotificationChannel: return NotificationChannel, API 26 & up. */
    private fun getNotificationChannel(context: Context, channelId: String): NotificationChannel {
        // Callers must be on API 26 or higher, because NotificationManager.getNotificationChannel
        // does not exist on earlier platforms and there is no version check here.
        return (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(channelId)
    }

    /**
     * onPushOff: handler for when master push is off.
     * Produce a dialog box to enable push notifications.
     */
    private fun onPushOff(context: Context, channelId: String, channelType: ChannelType) {
        // One listener serves both buttons and tells them apart by which. Cancel only dismisses,
        // and Enable turns push on and then runs the matching subscribe call again.
        val dialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    // Push is enabled before the subscribe call, so the re-run can get past its
                    // master-push check instead of reopening this dialog.
                    enablePush()
                    if (channelType == ChannelType.WEATHER) {
                        subscribeToWeatherChannel(context, channelId)
                    } else {
                        subscribeToTopic(context, channelId)
                    }
                }
            }
        }

        // The dialog text uses the tracked channel's name if it can be found, or a generic phrase
        // if the id is not tracked or the channel is missing.
        val channelName = if (channelType == ChannelType.WEATHER) {
            val c = getWeatherChannel(channelId)?.channel as WeatherContentChannel?
            c?.name ?:  "that weather station"
        } else {
            val c = getTopicChannel(channelId)?.channel as TopicChannel?
            c?.name ?: "that topic"
        }

        // The dialog is built with create() and then configured, so the buttons are attached with
        // setButton instead of the builder's button methods.
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle("Enable notifications?")
        dialog.setMessage("Get notifications for $channelName.")

        dialog.apply {
            setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", dialogListener)
            setButton(DialogInterface.BUTTON_POSITIVE, "Enable",dialogListener)
        }.show()
    }

    /**
     * onSystemPushOff: handler for when system push is off (API 26 & up)
     * Directs to system settings.
     */
    private fun onSystemPushOff(context: Context, channelId: String?, channelType: ChannelType) {
        // Here the name is the system notification channel's display name rather than the topic or
        // station, because the user must switch on that channel in Settings.
        val channelName = if (channelType == ChannelType.WEATHER) {
            context.getString(R.string.wx_notification_channel_name)
        } else {
            context.getString(R.string.alert_notification_channel_name)
        }

        val dialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    // Confirming enables master push and marks the id as subscribed before
                    // Settings opens. This skips the tracking check and the subscription event
                    // that subscribeToTopic and subscribeToWeatherChannel perform.
                    enablePush()
                    val pushManager = ModuleManager.pushModule.pushManager
                    if (channelType == ChannelType.WEATHER) {
                        pushManager.weatherManager.setSubscribed(channelId, true)
                    } else {
                        pushManager.topicManager.setSubscribed(channelId, true)
                    }
                    shuntToSettings(context)
                }
            }
        }

        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle("Enable in Settings")
        dialog.setMessage("You have disabled alerts for the app.  To enable, you will need to go to Settings and enable $channelName.")

        dialog.apply {
            setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", dialogListener)
            setButton(DialogInterface.BUTTON_POSITIVE, "Go to Settings",dialogListener)
        }.show()
    }

    /**
     * Returns true if the supplied topic Id is currently known to the push manager.
     */
    fun isTrackingTopic(topicId: String): Boolean =
            ModuleManager.pushModule.pushManager.topicManager.isTrackingChannel(topicId)

    /**
     * Returns true if the supplied topic Id is currently subscribed.
     * @return true if system push enabled & topic id is tracked channel and subscribed.
     */
    fun isSubscribedToTopic(context: Context, topicId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val topicManager = pushManager.topicManager

        // The service is cast and the channel id read on every API level, even though only the API
        // 26 branch below uses them.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = context.getString(R.string.alert_notification_channel_id)

        // The checks run in order and the first failure returns false: the alert channel on API 26
        // and up, the master flag below that, and then whether the topic is tracked. Only a
        // tracked topic with push on reaches the final isSubscribed lookup.
        when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                    !notificationManager.isChannelEnabled(channelId) -> {
                Timber.d("Returning isSubscribed:false: because system push is off")
                return false
            }
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) &&
                    !pushManager.isPushEnabled) -> {
                Timber.d("Returning isSubscribed:false: because master push is off.")
                return false
            }
            !topicManager.isTrackingChannel(topicId) -> {
                Timber.e("Returning isSubscribed:false: because topic:$topicId: is not known to manager")
                return false
            }
            else -> {
            }
        }
        return topicManager.isSubscribed(topicId)
    }

    /**
     * getTopicChannel: Return topic channel object from tracked topics
     */
    fun getTopicChannel(topicId: String) : ChannelManager.UserSubscription<TopicChannel>? {
        val pushManager = ModuleManager.pushModule.pushManager
        val topicManager = pushManager.topicManager
        // The tracking check comes before the lookup, so an unknown id returns null without asking
        // the topic manager for its subscription.
        return if (isTrackingTopic(topicId)) topicManager.getSubscription(topicId) else null
    }

    /**
     * Adds the topicId passed to this subscription manager
     * @return false if the topic is unknown or push is off
     */
    fun subscribeToTopic(context: Context, topicId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val topicManager = pushManager.topicManager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // On API 26 and up the first branch always matches, so the master flag is never consulted
        // there. When the channel is enabled that branch falls through to the tracking check.
        // Below API 26 with push on, no branch matches and execution also continues.
        when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) -> {
                val channelId = context.getString(R.string.alert_notification_channel_id)
                val isSystemPushDisabled = !notificationManager.isChannelEnabled(channelId)
                // Topics also require app-wide notifications to be enabled. Either check failing
                // sends the user to the Settings dialog.
                val isAreNotificationsDisabled = !notificationManager.areNotificationsEnabled()
                if (isSystemPushDisabled || isAreNotificationsDisabled) {
                    Timber.d("System push is off. Not subscribing to topic:$topicId")
                    onSystemPushOff(context, topicId, ChannelType.TOPIC)
                    return false
                }
            }
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && !pushManager.isPushEnabled) -> {
                Timber.d("Master push is off. Not subscribing to topic:$topicId")
                // The dialog's Enable button calls this method again, so the subscription
                // completes asynchronously and this call still returns false.
                onPushOff(context, topicId, ChannelType.TOPIC)
                return false
            }
        }

        if (topicManager.isTrackingChannel(topicId)) {
            Timber.i("Subscribing to topic: $topicId")
            // The event is recorded only on a change from unsubscribed to subscribed, and it must
            // run before setSubscribed because it relies on the previous state. For example,
            // calling this twice records one event, but both calls return true.
            if (!topicManager.isSubscribed(topicId)) {
                Timber.i("Sending subscribe metric for topic: $topicId")
                recordSubscription(context, topicId, true)
            }
            topicManager.setSubscribed(topicId, true)
            return true
        } else {
            Timber.e("Unable to subscribe to topic:$topicId: not known to manager")
            return false
        }
    }

    /**
     * Removes subscription to the supplied topicId from this subscription manager
     */
    fun unsubscribeFromTopic(context: Context, topicId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val topicManager = pushManager.topicManager
        // Unsubscribing ignores push settings and depends only on tracking. An already
        // unsubscribed topic still returns true without showing a toast or recording an event.
        return if (pushManager.topicManager.isTrackingChannel(topicId)) {
            if (!topicManager.isSubscribed(topicId)) {
                Timber.i("Already unsubcribed from topic:$topicId")
            } else {
                Timber.i("Unsubscribing from topic:$topicId")
                topicManager.setSubscribed(topicId, false)

                // The name is read after setSubscribed(false) and is used only for the toast text.
                val topicName = topicManager.getSubscription(topicId)?.channel?.let { topicChannel ->
                    topicChannel.name
                }
                Toast.makeText(context, "You have opted out of $topicName alerts.", Toast.LENGTH_SHORT).show()
                // Here the event is recorded after the toast, while the weather path records it
                // before the toast.
                recordSubscription(context, topicId, false)
            }
            true
        } else {
            Timber.e("Unable to Unsubscribe from topic:$topicId: not known to manager")
            false
        }
    }

    /**
     * Returns true if the supplied wxChannel Id is currently known to the push manager.
     */
    fun isTrackingWeatherChannel(channelId: String): Boolean =
            ModuleManager.pushModule.pushManager.weatherManager.isTrackingChannel(channelId)

    /**
     * Returns true if the supplied wxChannel Id is currently subscribed.
     * @return true if system push enabled & wxChannel id is tracked channel and subscribed.
     */
    fun isSubscribedToWeatherChannel(context: Context, channelId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val weatherManager = pushManager.weatherManager
        val notificationManager = context. getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannelId = context.getString(R.string.wx_notification_channel_id)

        // Same order as isSubscribedToTopic, but against the weather notification channel and the
        // weather manager.
        when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                    !notificationManager.isChannelEnabled(notificationChannelId) -> {
                Timber.d("Returning isSubscribed:false: because system push is off")
                return false
            }
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) &&
                    !pushManager.isPushEnabled) -> {
                Timber.d("Returning isSubscribed:false: because master push is off.")
                return false
            }
            !weatherManager.isTrackingChannel(channelId) -> {
                Timber.e("Returning isSubscribed:false: because wxChannel:$channelId: is not known to manager")
                return false
            }
            else -> {
            }
        }
        return weatherManager.isSubscribed(channelId)
    }

    /**
     * getWeatherChannel: Return weather channel object from tracked weather channels
     */
    fun getWeatherChannel(channelId: String) : ChannelManager.UserSubscription<WeatherContentChannel>? {
        val pushManager = ModuleManager.pushModule.pushManager
        val weatherManager = pushManager.weatherManager
        // As with getTopicChannel, an id that is not tracked returns null before the weather
        // manager is asked for its subscription.
        return if (isTrackingWeatherChannel(channelId)) weatherManager.getSubscription(channelId) else null
    }

    /**
     * Adds the wxChannel passed to this subscription manager
     * @return false if the wxChannel is unknown or push is off
     */
    fun subscribeToWeatherChannel(context: Context, channelId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val weatherManager = pushManager.weatherManager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) -> {
                val notificationChannelId = context.getString(R.string.wx_notification_channel_id)
                // Unlike the topic path, only the weather notification channel is checked here,
                // not areNotificationsEnabled.
                if (!notificationManager.isChannelEnabled(notificationChannelId)) {
                    Timber.d("System push is off. Not subscribing to topic:$channelId")
                    onSystemPushOff(context, channelId, ChannelType.WEATHER)
                    return false
                }
            }
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && !pushManager.isPushEnabled) -> {
                Timber.d("Master push is off. Not subscribing to wxChannel:$channelId")
                onPushOff(context, channelId, ChannelType.WEATHER)
                return false
            }
        }

        if (weatherManager.isTrackingChannel(channelId)) {
            Timber.i("Subscribing to wxChannel:$channelId")
            // Recorded only when the channel was not already subscribed, through the same
            // recordSubscription used for topics, before the state is set to true.
            if (!weatherManager.isSubscribed(channelId)) {
                Timber.i("Sending subscribe metric for topic: $channelId")
                recordSubscription(context, channelId, true)
            }
            weatherManager.setSubscribed(channelId, true)
            return true
        } else {
            Timber.e("Unable to subscribe to wxChannel:$channelId: not known to manager")
            return false
        }
    }

    /**
     * Removes subscription to the supplied wxChannelId from this subscription manager
     */
    fun unsubscribeFromWeatherChannel(context: Context, channelId: String): Boolean {
        val pushManager = ModuleManager.pushModule.pushManager
        val weatherManager = pushManager.weatherManager
        // Returns true for any tracked channel, whether or not it was subscribed, and changes
        // state only when it was.
        return if (pushManager.weatherManager.isTrackingChannel(channelId)) {
            if (!weatherManager.isSubscribed(channelId)) {
                Timber.i("Already unsubscribed from wxChannel:$channelId.")
            } else {
                Timber.i("Unsubscribing from wxChannel:$channelId")
                weatherManager.setSubscribed(channelId, false)
                recordSubscription(context, channelId, false)

                // The cast to WeatherContentChannel? is there to reach name; a missing
                // subscription or channel gives null here.
                val channelName = (weatherManager.getSubscription(channelId)?.channel as WeatherContentChannel?)?.name
                Toast.makeText(context, "You have opted out of $channelName alerts.", Toast.LENGTH_SHORT).show()
            }
            true
        } else {
            Timber.e("Unable to unsubscribe to wxChannel:$channelId: not known to manager")
            false
        }
    }

    /**
     * Reports each subscription change to two places: an event recorded on the existing session,
     * and a custom event through TrackEventUseCase. Both are keyed by channelId and the new
     * subscribed state.
     */
    private fun recordSubscription(context: Context, channelId: String, isSubscribed: Boolean) {
        // The same session instance both creates the push subscription event through its
        // eventFactory and records it.
        val existingInstance = MLNSession.getExistingInstance(context)
        existingInstance.recordEvent(existingInstance.eventFactory.createPushSubscriptionEvent(channelId, isSubscribed))

        // A new TrackEventUseCase is created on each call, and it maps the change as a
        // joining-group event for channelId.
        TrackEventUseCase().invoke(CustomEventDataMapper.mapIsJoiningGroupEvent(channelId, isSubscribed))
    }
}
