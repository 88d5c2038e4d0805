/*
 * Handles incoming Firebase data messages: the "message" and "attrs" entries are parsed into a
 * PushMessage and passed through a chain of filters that decides whether to show it. If accepted,
 * the message is posted as a system notification and forwarded to the push module. The decision
 * step in parseMessage runs under a private lock because it reads and then writes shared
 * preferences (last sound time, last handled uuid). Building and posting the notification happens
 * outside the lock. PushAction carries the outcome between the two steps: an Ignore with a logged
 * reason, or a Notify with update, sound and vibrate flags.
 */
package com.obdaro.android.data.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.users.UserChannel
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import com.newssynergy.farm.R
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import timber.log.Timber

class NcmFirebaseListenerService : FirebaseMessagingService() {

    /**
     * Monitor that serializes parseMessage, so concurrent messages cannot interleave their
     * preference reads and writes.
     */
    private val lock = Object()
    /**
     * Lazy because a Service's context is attached only after construction, so applicationContext
     * cannot be read in a plain initializer.
     */
    private val notificationManagerCompat by lazy {
        NotificationManagerCompat.from(applicationContext)
    }
    private val notificationManager by lazy {
        applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Only delegates to the base class; the new token is not stored or sent from here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val pushMessageJson = remoteMessage.data[kMessage]
        val pushAttributes = remoteMessage.data[kAttributes]

        Timber.d("pushMessage = %s", pushMessageJson)
        Timber.d("pushAttributes = %s", pushAttributes)

        // A blank entry or a parse exception gives a null message, which parseMessage turns into
        // an Ignore instead of letting the exception leave the service.
        val pushMessage = if (pushMessageJson.isNullOrBlank() || pushAttributes.isNullOrBlank()) {
            Timber.w("Push Message content or attributes were null")
            null
        } else try {
            PushMessage(pushMessageJson, pushAttributes)
        } catch (ex: Exception) {
            Timber.w(ex, "Could not parse push message")
            null
        }

        //only one message can query and perform actions at a time
        val pushAction = synchronized(lock) { parseMessage(pushMessage) }

        // Posting the notification happens outside the lock, so only the decision and its
        // preference writes are serialized.
        when (pushAction) {
            is PushAction.Ignore -> Timber.i("Ignoring push message : %s", pushAction.reason)
            is PushAction.Notify -> publishNotification(pushAction)
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. A message with no title never
     * reaches isUserInterested, so it never triggers an unregister. An unsubscribed message is
     * unregistered even if its version is also unsupported.
     */
    private fun parseMessage(pushMessage: PushMessage?): PushAction {
        val prefs = AppStateManager.getSharedPreferences(this)
        val pushAppId = pushMessage?.attributes?.appId

        // Channels are registered on every call, before any filtering and even for a null message;
        // the flag is true only for WEATHER messages.
        PushModule.addNotificationChannels(
            applicationContext,
            pushMessage?.attributes?.type == PushType.WEATHER
        )

        return when {
            pushMessage == null -> {
                Timber.e("invalid PushMessage")
                PushAction.Ignore("Invalid PushMessage")
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !notificationManager.isChannelEnabled(baseContext.getString(R.string.alert_notification_channel_id)) ->
                PushAction.Ignore("User has this channel turned off in the system.")
            // A message without an appId passes this check; one with an appId must equal the
            // literal "3126", the same id later given to isUserInterested.
            pushAppId != null && pushMessage.attributes.appId != "3126" ->
                PushAction.Ignore("Message is not for this app.")
            pushMessage.content.title.isNullOrBlank() ->
                PushAction.Ignore("Message is missing title")
            // This guard is what makes the channelId!! in isUserInterested's weather branch hold.
            pushMessage.attributes.type == PushType.WEATHER
                    && pushMessage.attributes.channelId.isNullOrBlank() ->
                PushAction.Ignore("Weather Push is missing channel id")
            // The unregister request's Ignore is returned directly, so a loss of interest also
            // writes preferences.
            !isUserInterested(this, "3126", pushMessage) ->
                unregisterPush(prefs, pushMessage.attributes.channelId)
            !shouldDisplay(pushMessage.attributes.minVersion, pushMessage.attributes.maxVersion) ->
                PushAction.Ignore("Message version is not supported")
            else -> createNotification(prefs, pushMessage)
        }
    }

    /**
     * A pending map from the push state takes precedence over the stored channel list, and a
     * channel found in neither yields false. For example, a news message with audienceId "sports"
     * and pending topics {"sports": false} returns false without reading the repo.
     */
    private fun isUserInterested(context: Context, appId: String, message: PushMessage): Boolean {
        //read from the app to check if the notification is wanted
        val channelRepos = ChannelRepos(appId)
        val pushState = channelRepos.stateRepo(context)

        if (!PushManager.isPushEnabled(pushState)) {
            Timber.e("Push is disabled. Returning user not interested.")
            return false
        }

        val hasPending = PushManager.hasPending(pushState)

        var channelId = message.attributes.channelId
        val audienceId = message.attributes.audienceInfo?.audienceId

        var pendingUpdateMap: Map<String, Boolean>? = null

        val jsonRepo = when (message.attributes.type) {
            PushType.WEATHER -> {
                channelId!!
                val weatherRepo = channelRepos.weatherRepo(context)
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pendingUpdateMap = PushManager.getPendingWeather(pushState)
                }
                weatherRepo
            }

            PushType.NEWS -> {
                //all users are interested in the main topic
                if (audienceId == null || PushManager.isMainTopic(audienceId)) {
                    Timber.d("Topic is \"$audienceId\". Returning user interested in push.")
                    return true
                }

                // For news, the audience id replaces the attribute channel id as the key looked up
                // below.
                channelId = audienceId

                val userChannelRepo = channelRepos.userTopicRepo(context)
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pendingUpdateMap = PushManager.getPendingTopics(pushState)
                }
                userChannelRepo
            }

            PushType.OTHER -> {// defensive
                Timber.e("PushType.OTHER found. Returning user not interested.")
                return false
            }
        }

        pendingUpdateMap?.let {
            // A key absent from the pending map gives null == true, which is false, and the repo
            // list is not consulted as a fallback.
            val userInterested = it[channelId] == true
            Timber.d("Getting push interest from pending. Returning $userInterested for $channelId.")
            return userInterested
        }

        (jsonRepo.get() as List<UserChannel>?)?.find { it.channelId == channelId }?.let {
            Timber.d("Found channel in channelList. Returning user push interest: ${it.isUserSubscribed}")
            return it.isUserSubscribed
        }

        // reaching here means we have no entry for the channel in our channel repo
        Timber.e(
            "Unable to find channel:$channelId." +
                    " Pending:$hasPending PushType:${message.attributes.type.key}." +
                    " Returning user not interested."
        )
        return false
    }

    /**
     * Bounds are enforced only when both are non-blank, so a message with only a min or only a max
     * is always shown. Otherwise it is rejected when the min comparison is positive or the max
     * comparison is negative.
     */
    private fun shouldDisplay(minVersion: String?, maxVersion: String?): Boolean {
        // defaults to true if there are no version bounds
        if (!minVersion.isNullOrBlank() && !maxVersion.isNullOrBlank()) { // both
            val minCompare = DataUtils.compareToCurrentAppVersion(minVersion)
            if (minCompare > 0 || DataUtils.compareToCurrentAppVersion(maxVersion) < 0) {
                return false
            }
        }
        return true
    }

    /**
     * With no channel id the old-token unregister state is cleared; otherwise an unregister is
     * deferred for that channel.
     */
    private fun unregisterPush(prefs: SharedPreferences, channelId: String?): PushAction.Ignore {
        if (channelId == null) {
            Persistence.clearUnregisterOldGCMToken(prefs)
        } else {
            Persistence.requestDeferredUnregister(prefs, channelId)
        }
        return PushAction.Ignore("User not interested in push, requesting deferred unregister")
    }

    /**
     * Sound and vibration both need a non-blank sound attribute and at least 30 s since the last
     * noisy push. A sound push arriving 20 s after the previous one gets neither. User settings,
     * defaulting to true, can then switch each off separately.
     */
    private fun createNotification(prefs: SharedPreferences, message: PushMessage): PushAction.Notify {
        //sound settings check
        val now = Clock.systemDefaultZone().instant()
        val lastPushSound = Persistence.getLastPushSound(prefs)
        val sound = message.attributes.sound
        val hasSound = !sound.isNullOrBlank()
                && Duration.between(lastPushSound, now).toMillis() >= kLastPushSoundMinDelayMs
        val useSound = hasSound && prefs.getBoolean(PushUtils.SETTING_SOUND, true)
        val useVibrate = hasSound && prefs.getBoolean(PushUtils.SETTING_VIBRATE, true)

        if (useSound || useVibrate) {
            // The timestamp moves only when sound or vibration is actually used, so silenced
            // pushes do not extend the quiet window.
            Persistence.setLastPushSound(prefs, now)
        }

        val oldUuid = Persistence.getLastHandledPushUuid(prefs)
        // A uuid equal to the last handled one marks this as an update of that notification; the
        // stored uuid is then overwritten.
        val isUpdate = oldUuid == message.uuid
        Persistence.setLastHandledPushUuid(prefs, message.uuid)

        return PushAction.Notify(
            message = message,
            isUpdate = isUpdate,
            sound = useSound,
            vibrate = useVibrate
        )
    }

    /**
     * The push module is told about the alert only after app loading has completed; otherwise only
     * the system notification is posted.
     */
    private fun publishNotification(pushAction: PushAction.Notify) {
        MLNPushNotification(pushAction.message).apply {
            isUpdate = pushAction.isUpdate
            isNoisy = pushAction.sound
            isVibrating = pushAction.vibrate
        }.notify(/*context = */this, notificationManagerCompat, notificationManager)

        if (AppStateManager.isLoadingComplete()) {
            ModuleManager.getPushModule().onNewAlert(pushAction.message)
        }
    }

    sealed class PushAction {
        data class Notify(
            val message: PushMessage,
            val isUpdate: Boolean,
            val sound: Boolean,
            val vibrate: Boolean
        ) : PushAction()

        data class Ignore(val reason: String) : PushAction()
    }
}
