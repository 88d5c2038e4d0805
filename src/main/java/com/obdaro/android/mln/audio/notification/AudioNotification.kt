/*
 * Builds one media-style playback notification from a single shared NotificationCompat.Builder,
 * and rebuilds it each time the presenter calls back with new actions, metadata, position or
 * loading state. The presenter, attached in init, decides when the notification appears, goes to
 * the foreground or is removed. This class turns each such call into a Listener callback that
 * carries a freshly built Notification. Button taps and swipe-dismissal arrive as package-scoped
 * broadcasts, which onAction maps back to presenter commands. Large icons load asynchronously
 * through Picasso, and release detaches the presenter, disconnects the receiver and cancels any
 * pending icon load.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.navigation.NotificationIds
import com.obdaro.mlndata.content.uri.MlnUri
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber

/**
 * The playback notification of the audio service. It follows the media session through an
 * [AudioNotificationPresenter] and hands every notification it builds to its [Listener], which
 * posts it (in the foreground while playing). Its previous / play-pause / next buttons and its
 * dismissal come back as broadcasts to an [AudioNotificationReceiver].
 */
class AudioNotification(
    private val context: Context,
    token: MediaSessionCompat.Token,
    color: Int,
    private val listener: Listener
) : AudioNotificationPresenter.View, AudioNotificationReceiver.Listener {

    interface Listener {
        /**
         * The notification is to be shown, in the foreground or not.
         */
        fun onForegroundChanged(notification: Notification, foreground: Boolean)

        /**
         * The shown notification changed and is to be posted again.
         */
        fun onUpdateNotification(notification: Notification)

        /**
         * The notification is to be removed; [stopForeground] when it was the foreground one.
         */
        fun onRemoveNotification(stopForeground: Boolean)
    }

    /**
     * The presenter reads the session through an interactor built on the token and drives this
     * object through its View methods.
     */
    private val presenter = AudioNotificationPresenter(MediaSessionInteractor.Impl(context, token))
    /**
     * The receiver is built for the same four ACTIONS that actionIntent uses as request codes, and
     * reports each broadcast back through onAction.
     */
    private val receiver = AudioNotificationReceiver(this, ACTIONS)
    /**
     * Tracks the receiver's state so that connect and disconnect run only when the requested state
     * actually changes.
     */
    private var receiverConnected = false
    /**
     * Holds the last requested icon URL, so setMetadata reloads only on a change and
     * onBitmapFailed can log which URL failed.
     */
    private var iconUrl: String? = null

    /**
     * The builder is kept for the whole lifetime, so every build reflects the latest setter calls.
     * setOnlyAlertOnce stops the frequent reposts from alerting again, and the delete intent turns
     * a swipe-away into an ACTION_DISMISS broadcast.
     */
    private val builder = NotificationCompat.Builder(context, context.getString(R.string.audio_notification_channel_id))
        .setSmallIcon(R.drawable.ic_audio_dash)
        .setColor(color)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setDeleteIntent(actionIntent(ACTION_DISMISS))

    /**
     * Kept in a field because setActions changes its compact-view indices after the style has been
     * attached to the builder.
     */
    private val style = MediaStyle().setMediaSession(token)

    /**
     * Picasso keeps targets weakly, so this one lives as long as the notification.
     */
    private val iconTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // The bitmap is stored even while hidden, so the next build that shows the
            // notification already has it.
            builder.setLargeIcon(bitmap)
            if (presenter.showing) {
                updateNotification()
            }
        }

        // On failure the large icon stays cleared, because setMetadata removed the old one before
        // starting this load.
        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            Timber.w(e, "Unable to load audio notification icon %s", iconUrl)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
    }

    init {
        // The style is set before attaching, so any notification built from the presenter's first
        // callbacks already uses MediaStyle.
        builder.setStyle(style)
        presenter.attach(this)
    }

    fun isShowing(): Boolean = presenter.showing

    fun show() {
        presenter.showing = true
    }

    /**
     * Runs in the reverse order of setup: stop presenter callbacks first, then broadcasts, then
     * the outstanding icon load, which could otherwise repost later.
     */
    fun release() {
        presenter.detach()
        setReceiverEnabled(false)
        Picasso.get().cancelRequest(iconTarget)
    }

    override fun onAction(name: String) {
        // Names outside the four actions fall through and are ignored.
        when (name) {
            ACTION_PREVIOUS -> presenter.previous()
            ACTION_NEXT -> presenter.next()
            ACTION_PLAY_PAUSE -> presenter.playPause()
            ACTION_DISMISS -> presenter.showing = false
        }
    }

    override fun setReceiverEnabled(enable: Boolean) {
        if (enable != receiverConnected) {
            receiverConnected = enable
            if (enable) receiver.connect(context) else receiver.disconnect(context)
        }
    }

    override fun clearNotification(stopForeground: Boolean) {
        listener.onRemoveNotification(stopForeground)
    }

    override fun setForeground(foreground: Boolean) {
        listener.onForegroundChanged(builder.build(), foreground)
    }

    override fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean) {
        // Cleared first so repeated calls replace the buttons instead of adding to them.
        builder.clearActions()
        val compact = mutableListOf<Int>()
        if (hasPrevious) {
            // Each button appends its own position, so indices stay contiguous: with previous and
            // next both present the compact list is 0, 1, 2, and without previous it is 0, 1.
            compact.add(compact.size)
            builder.addAction(R.drawable.ic_skip_previous_white, context.getString(R.string.cd_previous), actionIntent(ACTION_PREVIOUS))
        }
        compact.add(compact.size)
        if (isPlaying) {
            builder.addAction(R.drawable.pause_white_48dp, context.getString(R.string.cd_pause), actionIntent(ACTION_PLAY_PAUSE))
        } else {
            builder.addAction(R.drawable.ic_video_play, context.getString(R.string.cd_play), actionIntent(ACTION_PLAY_PAUSE))
        }
        if (hasNext) {
            compact.add(compact.size)
            builder.addAction(R.drawable.ic_skip_next_white, context.getString(R.string.cd_next), actionIntent(ACTION_NEXT))
        }
        // Every button added is also shown in the compact view.
        style.setShowActionsInCompactView(*compact.toIntArray())
        // Only a paused notification may be swiped away.
        builder.setOngoing(isPlaying)
    }

    override fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?) {
        // The content intent reuses one fixed request code with FLAG_UPDATE_CURRENT, so each call
        // replaces its extras with the intent for the new navUri.
        builder.setContentTitle(title)
            .setContentText(description)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    NotificationIds.AUDIO_NOTIFICATION.getId(),
                    MlnUriIntents.forUri(context, navUri),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        // On a new URL the old icon is dropped and its load cancelled, so a slow earlier load
        // cannot overwrite the new one. A null or blank URL leaves no icon.
        if (icon != iconUrl) {
            iconUrl = icon
            // The cast picks the Bitmap overload of setLargeIcon for the null.
            builder.setLargeIcon(null as Bitmap?)
            Picasso.get().cancelRequest(iconTarget)
            if (!icon.isNullOrBlank()) {
                Picasso.get().load(icon).into(iconTarget)
            }
        }
    }

    /**
     * A known position shows as a running clock of the time played.
     */
    override fun setPosition(position: Long?) {
        if (position == null) {
            builder.setShowWhen(false).setUsesChronometer(false)
        } else {
            // The "when" time is moved back by the position so the chronometer counts the time
            // played. For example, at now = 1,000,000 ms with position 83,000 it starts at 917,000
            // and shows 1:23.
            builder.setWhen(System.currentTimeMillis() - position)
                .setShowWhen(true)
                .setUsesChronometer(true)
        }
    }

    override fun setLoading(isLoading: Boolean) {
        // Max and progress of 0 give an indeterminate bar while loading, and no bar at all
        // otherwise.
        builder.setProgress(0, 0, isLoading)
    }

    override fun updateNotification() {
        listener.onUpdateNotification(builder.build())
    }

    /**
     * Each action's index in ACTIONS, 0 to 3, serves as its request code, so the four
     * PendingIntents stay distinct. setPackage keeps the broadcast within this app.
     */
    private fun actionIntent(action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            ACTIONS.indexOf(action),
            Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    companion object {
        private val ACTION_PREVIOUS = "${AudioNotification::class.java.name}.ACTION_PREVIOUS"
        private val ACTION_PLAY_PAUSE = "${AudioNotification::class.java.name}.ACTION_PLAY_PAUSE"
        private val ACTION_NEXT = "${AudioNotification::class.java.name}.ACTION_NEXT"
        private val ACTION_DISMISS = "${AudioNotification::class.java.name}.ACTION_DISMISS"
        // The order of this list fixes the request codes used by actionIntent.
        private val ACTIONS = listOf(ACTION_PREVIOUS, ACTION_PLAY_PAUSE, ACTION_NEXT, ACTION_DISMISS)
    }
}
