/*
 * Turns one PushMessage into posted Android notifications. The constructor derives the channel,
 * audience, target URI and image URL from the message, and the caller sets the noisy, vibrating
 * and update flags before calling notify. notify makes a base builder with sound and vibration
 * options, then picks one of three paths by platform level. On Android 8 and up it posts a
 * per-message notification plus a group summary on a resource-defined channel. On Android 7 it
 * posts a grouped child plus a summary built from the child's builder, and below 7 a single
 * notification that replaces the last one of the same push type. Tap and dismiss go through
 * PendingIntents that open RouterActivity or broadcast to MLNReceiver.
 */
package com.obdaro.android.data.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.picasso.RoundedSquareTransform
import com.obdaro.android.ui.navigation.NotificationIds
import com.obdaro.android.ui.push.MLNReceiver
import com.obdaro.android.ui.utils.activity.RouterActivity
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

import timber.log.Timber

class MLNPushNotification(val message: PushMessage) {
    /**
     * Lazy, so a transform is only created when an icon-sized image is actually resolved.
     */
    private val roundedSquareTransform by lazy { RoundedSquareTransform() }

    val clickAction = message.attributes.clickAction
    val pushType: PushType = message.attributes.type
    val crossSubscription = message.attributes.crossSubscription
    val title: String = message.content.title
    /**
     * Shown audience name: a cross-subscription name wins over the audience name, and the value
     * may be null if neither is present.
     */
    val pushAudience = message.attributes.crossSubscription?.crossSubscribeName
        ?: message.attributes.audienceInfo?.audienceName
    /**
     * The click action's URI takes priority; otherwise the raw url attribute is parsed, and a
     * parse failure yields null rather than throwing.
     */
    val contentUri: MlnUri? =
        clickAction?.contentUri ?: MlnUris.tryParseUri(message.attributes.url).orNull()
    val imageUrl = message.content.imageUrl

    /**
     * First non-null wins, in order: cross-subscription id, explicit channel id, audience id, then
     * the fixed default. This id is only used by the base builder in notify; the Android 8+ path
     * picks its channel from string resources instead.
     */
    val channelId = crossSubscription?.crossSubscribeId
        ?: message.attributes.channelId // get the specific channel
        ?: message.attributes.audienceInfo?.audienceId
        ?: "main-topic" //sensible default for things that nothing has been specified

    /**
     * These flags are read during notify and the paths it calls, so they must be set before notify
     * is invoked.
     */
    var isNoisy = false
    var isVibrating = false
    var isUpdate = false
    var unreadTitles: List<String>? = null

    /**
     * On Android 7 and up no content title is set by default; older versions get a fixed string.
     */
    private val contentTitle: String?
        get() =
            if (SUPPORT_GROUP_NOTIFICATIONS) null else "FieldWire"

    /**
     * Called once per message; the platform check runs on every call, while
     * SUPPORT_GROUP_NOTIFICATIONS is fixed when the companion initialises.
     */
    fun notify(context: Context, managerCompat: NotificationManagerCompat, manager: NotificationManager) {
        //build the underlying notification all the builders will start off with

        Timber.i("Creating notification with title=%s and unread = %s", title, unreadTitles)

        // Base builder shared by the pre-8 paths; sound and vibration are applied to it here,
        // before any path adds its own settings.
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(contentTitle)
            .setContentText(title)
            .setTicker(title)
            .setAutoCancel(true)
            .setColor(
                ContextCompat.getColor(
                    context,
                    com.newssynergy.farm.R.color.colorPrimary
                )
            )
        applySoundOptions(builder, context)

        // Android 8 and up post on a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This path builds its own builders and does not receive the base builder.
            notifyChannel(context, manager)
        } else if (SUPPORT_GROUP_NOTIFICATIONS) {
            notifyGroup(context, managerCompat, builder)
        } else {
            notifySingle(context, managerCompat, builder)
        }
    }

    private fun notifyChannel(context: Context, manager: NotificationManager) {
        // Weather pushes go to one channel and every other type to another, both named by string
        // resources.
        val compatChannelId = context.getString(
            if (pushType == PushType.WEATHER)
                com.newssynergy.farm.R.string.wx_notification_channel_id
            else
                com.newssynergy.farm.R.string.alert_notification_channel_id
        )

        val bigTextStyle = createBigTextStyle()
        val now = AppStateManager.clock.instant().toEpochMilli()
        // Subtracting from Long.MAX_VALUE makes newer posts produce smaller keys. Both values have
        // 19 digits, so string order matches numeric order; for example now=1000 gives
        // 9223372036854774807, and a later time gives a lexicographically smaller key, sorting it
        // first.
        val sortKey = (Long.MAX_VALUE - now).toString()

        // Both ids derive from the message uuid hash, so each message gets its own notification
        // slot and its own PendingIntent request codes, and separate messages do not overwrite
        // each other.
        val mainNotificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteNotificationId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        val builder = NotificationCompat.Builder(context, compatChannelId)
            .setStyle(bigTextStyle)
            .setOnlyAlertOnce(true)
            .setContentTitle(contentTitle)
            .setContentText(title)
            .setTicker(title)
            .setAutoCancel(true)
            .setSmallIcon(pushType.icon)
            .setColor(ContextCompat.getColor(context, com.newssynergy.farm.R.color.colorPrimary))
            .setWhen(now)
            .setSortKey(sortKey)
            .setGroup(pushType.name)
            .setGroupSummary(false)

        // Tapping opens RouterActivity with the message URI; dismissing broadcasts a clear request
        // carrying the title.
        builder.setContentIntent(
            createUriIntent(
                context,
                mainNotificationId,
                contentUri,
                crossSubscription?.crossSubscribeId,
                clickAction
            )
        ).setDeleteIntent(createRemoveIntent(context, deleteNotificationId, title))

        // Runs a blocking image download when imageUrl is set; if the download fails, no large
        // icon is set.
        setLargeIcon(builder, imageUrl)

        // Update title if we have a crossSubscribeName so it updates in the notification center.
        val notificationTitle =
            message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        // Only a null check here, so an empty name still replaces the title; the Android 7 path
        // also skips empty names.
        if (notificationTitle != null) {
            builder.setContentTitle(notificationTitle)
        }

        // GROUP_ALERT_SUMMARY silences this child, and the summary below uses
        // GROUP_ALERT_CHILDREN, which silences the summary, so a quiet push makes no alert at all.
        if (!isNoisy) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY) // Make sure next notification is silent
        }

        //Create our main notification
        val mainNotification = builder.build()

        // Derived only from the push type name, so all messages of one type share a single summary
        // slot, and each post replaces the previous summary.
        val notificationStackId = pushType.name.hashCode()

        val stackNotificationId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(notificationStackId)
        val stackNotificationDelete = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(notificationStackId)

        //Create the summary to keep these grouped
        val stackNotification = NotificationCompat.Builder(context, compatChannelId)
            .setStyle(bigTextStyle)
            .setSmallIcon(pushType.stackIcon)
            .setColor(ContextCompat.getColor(context, com.newssynergy.farm.R.color.colorPrimary))
            .setWhen(now)
            .setSortKey(sortKey)
            .setGroup(pushType.name)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentIntent(
                createUriIntent(
                    context,
                    stackNotificationId,
                    MlnJumpUri(SubcategoryType.PUSH),
                    null,
                    null
                )
            )
            .setDeleteIntent(
                createRemoveIntent(
                    context,
                    stackNotificationDelete,
                    title
                )
            )
            .build()

        // The summary is posted before the child.
        manager.notify(stackNotificationId, stackNotification)

        //Finally show these notifications
        manager.notify(mainNotificationId, mainNotification)
    }

    /**
     * Android 7 path: mutates the base builder from notify, so sound and vibration options already
     * set there carry into the child.
     */
    private fun notifyGroup(
        context: Context,
        manager: NotificationManagerCompat,
        builder: NotificationCompat.Builder
    ) {

        val bigTextStyle = createBigTextStyle()
        val now = AppStateManager.clock.instant().toEpochMilli()
        val sortKey = (Long.MAX_VALUE - now).toString()

        val mainNotificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteNotificationId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        // Group each notification by its push type
        builder
            .setStyle(bigTextStyle)
            .setOnlyAlertOnce(true)
            .setSmallIcon(pushType.icon)
            .setWhen(now)
            .setSortKey(sortKey)
            .setGroupSummary(false)
            .setGroup(pushType.name)

        builder.setContentIntent(
            createUriIntent(
                context,
                mainNotificationId,
                contentUri,
                crossSubscription?.crossSubscribeId,
                clickAction
            )
        ).setDeleteIntent(createRemoveIntent(context, deleteNotificationId, title))
            .setColor(ContextCompat.getColor(context, com.newssynergy.farm.R.color.colorPrimary))

        setLargeIcon(builder, imageUrl)

        // Update title if we have a crossSubscribeName so it updates in the notification center.
        val notificationTitle =
            message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        // Unlike the Android 8+ path, empty names are skipped here as well as null ones.
        if (!notificationTitle.isNullOrEmpty()) {
            builder.setContentTitle(notificationTitle)
        }

        //Create our main notification
        val mainNotification = builder.build()

        // Including the app id in the hash keeps summaries of different apps apart for the request
        // codes below. The summary itself is posted under pushType.notificationId.
        val notificationStackId = "${message.attributes.appId}.${pushType.name}.SUMMARY".hashCode()
        val stackNotificationId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(notificationStackId)
        val stackNotificationDelete = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(notificationStackId)

        // Reuses the same builder after the child was built; build returns a new Notification, so
        // these changes affect only the summary, which inherits the child's text, style, title and
        // large icon.
        val summaryNotification = builder.apply {
            setSmallIcon(pushType.stackIcon)
            // Sound and vibration are cleared so the summary does not alert a second time on top
            // of the child.
            setSound(null)
            setVibrate(null)
            setGroupSummary(true)
            // The summary opens the push category through a MlnJumpUri, which createUriIntent
            // marks as a group-push open.
            setContentIntent(
                createUriIntent(
                    context,
                    stackNotificationId,
                    MlnJumpUri(SubcategoryType.PUSH),
                    null,
                    null
                )
            )
            // Shares the current message title but uses the stack-derived request code, so its
            // PendingIntent is separate from the child's.
            setDeleteIntent(createRemoveIntent(context, stackNotificationDelete, title))
        }.build()

        //Add our notification to the stack, replacing any previous summary
        manager.notify(pushType.notificationId, summaryNotification)

        //Finally show these groups
        manager.notify(mainNotificationId, mainNotification)
    }

    /**
     * Pre-7 path: one slot per push type, so each new push of a type replaces the previous one.
     */
    private fun notifySingle(
        context: Context,
        manager: NotificationManagerCompat,
        builder: NotificationCompat.Builder
    ) {
        // Used as both the notify id and the tap request code, so a newer message's tap intent
        // takes over the older one's slot.
        val notificationId = pushType.notificationId

        val crossSubcribeId = crossSubscription?.crossSubscribeId

        builder.setStyle(createBigTextStyle())
            .setSmallIcon(pushType.icon)

        setLargeIcon(builder, imageUrl)

        // Updates drop the sound set in applySoundOptions, so a replaced notification posts
        // silently.
        if (isUpdate) {
            builder.setSound(null)
        }

        val contentPendingIntent = createUriIntent(context, notificationId, contentUri, crossSubcribeId, clickAction)

        //Clearing all push when we delete
        val deletePendingIntent = createRemoveIntent(
            context,
            NotificationIds.MLN_DELETE_NOTIFICATION.getId(pushType.ordinal)
        )

        //Create our notification
        val notification = builder.setContentIntent(contentPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .build()

        manager.notify(notificationId, notification)
    }

    /**
     * Only adds settings: when a flag is false, nothing is set on the builder and its defaults
     * stay in place.
     */
    private fun applySoundOptions(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        if (isNoisy) {
            val sound = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                // Builds an android.resource URI from the package name and the raw resource id,
                // pointing the sound at the app's bundled custom_push file.
                Uri.parse(String.format("android.resource://%s/%s", context.packageName, R.raw.custom_push))
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
            builder.setSound(sound)
        }
        if (isVibrating) {
            // Standard vibrate pattern: no delay, buzz 500 ms, pause 200 ms, buzz 500 ms.
            val vibrationPattern = longArrayOf(0, 500, 200, 500)
            builder.setVibrate(vibrationPattern)
        }
        return builder
    }


    /**
     * Fetch and set large icon for notification.
     */
    private fun setLargeIcon(
        builder: NotificationCompat.Builder,
        url: String?
    ): NotificationCompat.Builder {
        if (url != null) {
            // A null bitmap, from a failed download, leaves the builder unchanged.
            resolveImage(url, true)?.let { builder.setLargeIcon(it) }
        }
        return builder
    }

    /**
     * Add inbox style to existing notification builder.
     */
    private fun inboxStyle(builder: NotificationCompat.Builder, context: Context, titles: List<String>) =
        builder.apply {
            // The title differs based on what we are looking at and how many we have grouped together
            val title = when (pushType) {
                PushType.WEATHER -> R.plurals.push_notification_weather_title
                PushType.NEWS -> R.plurals.push_notification_news_title
                PushType.OTHER -> R.plurals.push_notification_other_title
            }.run {
                // Plus one counts the current message, so two stacked titles select the plural for
                // 3 and pass 3 as the format argument.
                val size = titles.size + 1
                context.resources.getQuantityString(this, size, size)
            }

            // Add our current title and the remaining stacked titles.
            val style = NotificationCompat.InboxStyle()
                .setSummaryText(title)
                .addLine(this@MLNPushNotification.title)

            // Stacked titles follow the current title, in list order.
            for (stackTitle in titles) {
                style.addLine(stackTitle)
            }

            // Add help text
            style.addLine(context.getString(R.string.inbox_notification_action_line))

            // Update builder with inbox style
            setContentText(title)
            // Sets the content text to the plural summary, replacing the message title set earlier
            // on the builder.
            setStyle(style)
        }

    /**
     * Add big image style to existing notification builder.
     * This requires an additional image download step and should be used with care.
     */
    private fun createBigPictureStyle(imageUrl: String?): NotificationCompat.BigPictureStyle? {
        return if (imageUrl != null) {
            // Fetched without iconify, so the image keeps its downloaded size and is not cropped
            // or rounded.
            val bitmap: Bitmap? = resolveImage(imageUrl, false)
            bitmap?.run {
                NotificationCompat.BigPictureStyle()
                    .setBigContentTitle(contentTitle)
                    .setSummaryText(title)
                    .bigLargeIcon(null as Bitmap?) //Ensures that the large icon is invisible after image downloads
                    .bigPicture(this) // Add the image
            }
        } else null
    }

    /**
     * Add big text style to existing notification builder.
     */
    private fun createBigTextStyle() =
        NotificationCompat.BigTextStyle()
            .setBigContentTitle(contentTitle)
            .bigText(title)

    /**
     * Download remote image using Picasso. This should never be run on the main thread.
     * Can be configured to fetch the image as a centered cropped large image or
     * a square bitmap suitable for the large notification icon.
     */
    private fun resolveImage(url: String, iconify: Boolean): Bitmap? {
        // Logs the thread name because the Picasso get call below blocks.
        Timber.d("Resolving image on thread ${Thread.currentThread().name}")
        return try {
            // Picasso get performs a synchronous load, so this must run off the main thread; any
            // exception, including a failed download, is logged and turns into null.
            val builder = Picasso.get().load(url)
            if (iconify) {
                // Icon mode center-crops to a 192 by 192 ARGB_8888 bitmap, then applies the
                // rounded-square transform.
                val size = 192
                builder.config(Bitmap.Config.ARGB_8888)
                    .centerCrop()
                    .resize(size, size)
                    .transform(roundedSquareTransform)
            }
            builder.get()
        } catch (e: Exception) {
            Timber.e(e, "Failed to get remote image %s", url)
            null
        }
    }

    /**
     * Builds the RouterActivity launch intent; the uri, title, audience, type and click action are
     * attached only when a uri exists.
     */
    private fun createUriIntent(
        context: Context,
        requestCode: Int,
        uri: MlnUri?,
        crossSubId: String?, // crossSubscribeId, if provided will launch that app
        clickAction: ClickAction?
    ): PendingIntent {
        val intentBuilder = RouterActivity.IntentBuilder(AppStateManager.clock.instant())
        uri?.let {
            intentBuilder.setUri(it, title, pushAudience, pushType, crossSubId, clickAction)
            // Reads the clock a second time, so the push id time can differ slightly from the
            // builder's own instant.
            intentBuilder.setPushId(it, AppStateManager.clock.instant().toEpochMilli())
            intentBuilder.resetAppId(BuildConfig.TEST_MODE)
        }

        // True only for the summaries' jump URI, so a tap on a summary can be told apart from a
        // tap on a single message.
        val isGroupPush = uri is MlnJumpUri
        intentBuilder.setOpenFromGroupPush(isGroupPush)
        // A cross-subscription id turns resumeApp off for this launch.
        if (crossSubId != null) {
            intentBuilder.resumeApp(false)
        }

        val flag = when {
            // The second S branch can never match, since the first one already catches every
            // S-and-up device. On S and up the intent is immutable and its extras are updated,
            // and older versions cancel any earlier PendingIntent with the same request code.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_UPDATE_CURRENT
            else -> PendingIntent.FLAG_CANCEL_CURRENT
        }

        // The request code keeps PendingIntents for different notifications apart; equal codes
        // with equal intents reuse one entry under the chosen flags.
        return PendingIntent.getActivity(context, requestCode, intentBuilder.createIntent(context), flag)
    }

    /**
     * The title defaults to null, which is what the pre-7 path passes.
     */
    private fun createRemoveIntent(
        context: Context,
        requestCode: Int,
        title: String? = null
    ): PendingIntent {
        val flags = when {
            // As in createUriIntent, the second S branch is never reached, so on S and up
            // FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT are set.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_UPDATE_CURRENT
            else -> PendingIntent.FLAG_CANCEL_CURRENT
        }
        // The broadcast carries the push type, plus the title when one is given.
        val intent = MLNReceiver.clearPushIntent(context, pushType, title) // Clearing all push when we delete
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    companion object {
        /**
         * Evaluated once, when the companion is initialised.
         */
        private val SUPPORT_GROUP_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        @JvmStatic
        fun clearSummary(context: Context, pushType: PushType) {
            if (SUPPORT_GROUP_NOTIFICATIONS) {
                NotificationManagerCompat.from(context).cancel(pushType.notificationId)
            }
        }
    }
}
