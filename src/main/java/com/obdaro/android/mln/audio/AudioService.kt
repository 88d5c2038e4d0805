/*
 * Runs audio playback as an Android service that is both started and bound. Clients bind through
 * Connection to get the media session token carried by TokenBinder, and they send commands as
 * start intents whose actions the companion object builds. onStartCommand hands media-button
 * intents to MediaButtonReceiver and routes every other action to SimpleMediaSession. onCreate has
 * to run before any other callback, because it builds the player chain (ExoAudioPlayer inside
 * AudioFocusPlayer inside SimpleMediaSession), the notification and the Wi-Fi lock that those
 * callbacks use. Changes in audio focus take or give back the Wi-Fi lock and the noisy listener,
 * and the service stops itself once no client is bound and no notification is showing.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.session.MediaButtonReceiver
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.mln.audio.players.AudioFocusPlayer
import com.obdaro.android.mln.audio.players.ExoAudioPlayer
import com.obdaro.android.mln.audio.players.PlaylistResolver
import com.obdaro.android.mln.web.signals.OpenAudio
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.navigation.NotificationIds
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import kotlin.properties.Delegates
import rx.lang.kotlin.filterNotNull
import timber.log.Timber

class AudioService : Service() ,AudioNotification.Listener,AudioFocusPlayer.OnFocusChangeListener{

    /**
     * Binder that onBind returns so a bound client can read the session token; Connection reads it
     * with a safe cast, so any other binder gives the client a null token.
     */
    class TokenBinder(val mediaSessionToken:MediaSessionCompat.Token) : Binder()

    companion object Control {

        private val TAG = AudioService::class.java.simpleName

        /**
         * Each action and extra name is prefixed with the class's simple name, and onStartCommand
         * matches these exact strings.
         */
        private val WIFI_LOCK_NAME = "${AudioService::class.java.simpleName}.WIFI_LOCK_NAME"
        private val ACTION_SKIP_PREVIOUS = "${AudioService::class.java.simpleName}.ACTION_SKIP_PREVIOUS"
        private val ACTION_SKIP_NEXT = "${AudioService::class.java.simpleName}.ACTION_SKIP_NEXT"
        private val ACTION_PLAY = "${AudioService::class.java.simpleName}.ACTION_PLAY"
        private val ACTION_PAUSE = "${AudioService::class.java.simpleName}.ACTION_PAUSE"
        private val ACTION_PAUSE_PLAY = "${AudioService::class.java.simpleName}.ACTION_PLAY_PAUSE"
        private val ACTION_STOP = "${AudioService::class.java.simpleName}.ACTION_STOP"

        private val ACTION_NEW_PLAYLIST = "${AudioService::class.java.simpleName}.ACTION_NEW_PLAYLIST"
        private val EXTRA_PLAYLIST = "${AudioService::class.java.simpleName}.EXTRA_PLAYLIST"
        private val EXTRA_START_INDEX = "${AudioService::class.java.simpleName}.EXTRA_START_INDEX"

        @JvmStatic
        fun bind(context: Context, serviceConnection: ServiceConnection) {
            // Flags of 0 leave out BIND_AUTO_CREATE, so binding does not create the service; the
            // connection is delivered only once the service has been started through startService.
            context.bindService(Intent(context, AudioService::class.java), serviceConnection, 0)
        }


        /**
         * Resolves the uri to a category, then a subcategory, then an article, and returns without
         * doing anything if the uri has no article filter or either lookup finds nothing; the
         * playlist itself is built asynchronously.
         */
        @JvmStatic
        fun startAudio(context: Context, uri:MlnUri)  {

            if (uri.articleFilter != null) {

                // When categoryFilter is null, the comparison `null == true` is false, so no
                // category matches and the method returns.
                val category = AppStateManager.getAppData().content
                        .categories.firstOrNull { uri.categoryFilter?.call(it) == true }

                if(category == null) {
                    return
                }

                val subcategory = category.subcategories
                        .firstOrNull { uri.subcategoryFilter?.call(it) == true }

                if(subcategory == null) {
                    return
                }

                // filterNotNull drops null items and toList waits for completion, then emits a
                // single list, so the callback runs once with the whole subcategory.
                AppStateManager.getAppData().content.getContent(subcategory)
                        .filterNotNull()
                        .toList()
                        .subscribe({
                            if (!it.isEmpty()) {
                                // Takes the first item, in list order, that the article filter
                                // accepts; the `!!` relies on the non-null check at the top of
                                // startAudio.
                                val openArticleIndex = it.withIndex().firstOrNull { uri.articleFilter!!.call(it.value) == true }

                                if (openArticleIndex == null) {
                                    Timber.e("Unable to find article in list of articles")
                                } else {
                                    val intent =
                                            OpenAudio(0).getIntent(context, subcategory, openArticleIndex.value, ImmutableList.copyOf(it))
                                                    .get() as Intent

                                    // Short-circuit evaluation means startService is only
                                    // attempted from an AudioEnabledActivity; any other context,
                                    // or a null return because no service was found, is only
                                    // logged.
                                    if (context !is AudioEnabledActivity || context.startService(intent) == null) {
                                        Timber.e("attempted to start audio from:" + context.javaClass.simpleName)
                                    }
                                }
                            }
                        }, { Timber.e(it, "Error attempting to get playlist for audio") })
            }
        }

        @JvmStatic
        fun newPlaylistIntent(context: Context, entries:List<PlayableAudioEntry>, startIndex:Int) : Intent {
            // The entries are copied into an ArrayList so the extra has a concrete list type;
            // onStartCommand reads the list back under EXTRA_PLAYLIST and defaults the start index
            // to 0.
            return Intent(context, AudioService::class.java).apply {

                this.action = ACTION_NEW_PLAYLIST
                this.putExtra(EXTRA_PLAYLIST, ArrayList(entries))
                this.putExtra(EXTRA_START_INDEX, startIndex)
            }
        }

        @JvmStatic
        fun stopService(context: Context) {
            context.stopService(Intent(context, AudioService::class.java))
        }

        @JvmStatic
        fun skipToNext(context: Context) {
            sendAction(context, ACTION_SKIP_NEXT)
        }

        @JvmStatic
        fun skipToPrevious(context: Context) {
            sendAction(context, ACTION_SKIP_PREVIOUS)
        }

        @JvmStatic
        fun play(context: Context) {
            sendAction(context, ACTION_PLAY)
        }

        @JvmStatic
        fun pause(context: Context) {
            sendAction(context, ACTION_PAUSE)
        }

        @JvmStatic
        fun pausePlay(context: Context) {
            sendAction(context, ACTION_PAUSE_PLAY)
        }

        @JvmStatic
        fun stop(context: Context) {
            sendAction(context, ACTION_STOP)
        }

        /**
         * Every command travels as a start intent, which starts the service if it is not running,
         * and onStartCommand dispatches on the action string.
         */
        private fun sendAction(context: Context, action: String) {
            context.startService(Intent(context, AudioService::class.java).apply {
                this.action = action
            })
        }
    }

    /**
     * Creating a Connection starts the bind at once; the owner must later call release with a
     * context to unbind it.
     */
    class Connection(context : Context) : ServiceConnection {

        var isBound = true
            private set

        init {
            Timber.d("Requesting bind to audio service for context $context")
            Control.bind(context, this)
        }

        var token:MediaSessionCompat.Token? = null
            private set

        // A newly set listener is told the current token right away
        var onToken:((token:MediaSessionCompat.Token?)->Unit)? by Delegates.observable<((token:MediaSessionCompat.Token?)->Unit)?>(null) { _, _, newValue -> newValue?.invoke(token) }

        /**
         * Clears the token and listener before unbinding; unbindService throws if this connection
         * is not bound, so that failure is logged rather than passed on.
         */
        fun release(context: Context) {

            if(!isBound) {
                Timber.w("Detected an attempt to release an already unbound Connection")
            }

            token = null
            // Setting onToken runs the observable, but with a null value nothing is invoked, so
            // later callbacks no longer reach the old listener.
            onToken = null

            try {
                context.unbindService(this)
            } catch(t:Throwable) {
                Timber.w(t, "Unable to unbind service due to %s", t.message)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("Service is now disconnected")
            token = null
            // The listener receives null, which tells it to drop its session controller.
            onToken?.invoke(token)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A null binder or one of another type leaves the token null, and the listener is told
            // that as well.
            token = (service as? TokenBinder)?.mediaSessionToken

            Timber.d("Service is connected with token $token")
            onToken?.invoke(token)
        }
    }

    /**
     * Registered when audio focus is gained, and unregistered when focus is lost or when the
     * service is destroyed.
     */
    private val noisyListener = NoisyListener()

    private lateinit var mediaSession: SimpleMediaSession
    private lateinit var audioManager: AudioManager
    private lateinit var wifiLock: WifiManager.WifiLock
    private lateinit var notification: AudioNotification
    private lateinit var notificationManager:NotificationManagerCompat
    /**
     * onBind sets this flag and onUnbind clears it, and Android calls onUnbind only after all
     * clients have unbound; it decides whether dismissing the notification stops the service.
     */
    private var isServiceBound = false

    private fun getMediaSessionToken():MediaSessionCompat.Token
    {
        return mediaSession.mediaSession.sessionToken
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // handleIntent returns a KeyEvent only for media-button intents, and it dispatches those
        // to the session itself; a null intent yields null and falls to the else branch below.
        val keyEvent = MediaButtonReceiver.handleIntent(mediaSession.mediaSession, intent)
        if (null != keyEvent) {
            Timber.d("Handling media button event with keycode %s", keyEvent)
        }
        else
        {
            Timber.d("onStartCommand[isServiceBound = %s] - action is %s", isServiceBound, intent?.action)

            // Receive all user-driven intents here
            when (intent?.action)
            {
                ACTION_SKIP_PREVIOUS -> mediaSession.skip(next = false)
                ACTION_SKIP_NEXT -> mediaSession.skip(next = true)
                ACTION_PLAY -> mediaSession.play()
                ACTION_PAUSE -> mediaSession.pause()
                ACTION_PAUSE_PLAY -> mediaSession.playPause()
                ACTION_STOP -> mediaSession.stop()

                ACTION_NEW_PLAYLIST ->
                    startPlaylist(intent.getParcelableArrayListExtra(EXTRA_PLAYLIST),
                            intent.getIntExtra(EXTRA_START_INDEX, 0))

                else -> Timber.w("Ignoring unknown intent action ${intent?.action}")
             }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // playback does not resume on its own.
        return Service.START_NOT_STICKY
    }

    /**
     * The order matters: audioManager must exist before AudioFocusPlayer, and mediaSession must
     * exist before AudioNotification, which needs the session token.
     */
    override fun onCreate() {
        super.onCreate()

        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val networkService = AppStateManager.getNetworkService()
        val playlistResolver = PlaylistResolver.Impl(networkService)
        val audioPlayer = ExoAudioPlayer(this, playlistResolver)
        val focusPlayer = AudioFocusPlayer(audioManager, audioPlayer, this)

        mediaSession = SimpleMediaSession(this, focusPlayer)
        notificationManager = NotificationManagerCompat.from(this)

        // Notification channels exist only from API 26 on; sound and vibration are turned off so
        // that frequent playback updates do not alert the user.
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(getString(R.string.audio_notification_channel_id),
                    getString(R.string.audio_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(null,null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        notification = AudioNotification(this,
                getMediaSessionToken(),
                AppStateManager.getAppThemeTinter().color,
                listener = this)

        // The lock is only created here; it is acquired when audio focus is gained.
        wifiLock = applicationContext.getSystemService(Context.WIFI_SERVICE).let { it as WifiManager }
                .createWifiLock(WIFI_LOCK_NAME)

        Timber.i("AudioService created")
    }

    override fun onDestroy() {
        super.onDestroy()

        Timber.i("Removing any remaining notifications due to the destroy")

        // Releases leftovers from a focus gain that had no matching loss before the service was
        // destroyed.
        if(wifiLock.isHeld) {
            Timber.w("WifiLock was held at service onDestroy (possible leak?)")
            wifiLock.release()
        }

        if (noisyListener.isRegistered) {
            noisyListener.unregister(this)
        }

        mediaSession.release()
        notification.release()

        // stopForeground(true) removes a foreground notification, and cancel removes one that was
        // posted through notify while the service was not in the foreground.
        stopForeground(true)
        notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        Timber.i("Audio service is now destroyed")
    }

    override fun onBind(intent: Intent?): IBinder {
        Timber.d("AudioService.onBind(%s)", intent)
        isServiceBound = true

        // Return an IBinder so that the Activity can connect to us
        return AudioService.TokenBinder(getMediaSessionToken())
    }

    /**
     * The service stops only when no notification is showing; returning false means onRebind is
     * not requested for later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isServiceBound = false

        var stopSelf = false

        if (notification.isShowing()) {
            Timber.d("Unbinding client but notification is still showing")
        }
        else {
            Timber.i("Unbinding client with no notification showing, will stop service")
            stopSelf = true
        }

        if (stopSelf) {
            stopSelf()
        }

        return false
    }

    override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
        if (foreground) {
            Timber.d("Starting foreground notification")
            startForeground(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
        }
        else {
            Timber.d("Stopping foreground notification")
            // stopForeground(false) keeps the notification on screen, and posting it again under
            // the same id leaves it as an ordinary notification that the user can dismiss.
            stopForeground(false)
            notificationManager.notify(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
        }
    }

    override fun onUpdateNotification(notification: Notification) {
        notificationManager.notify(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
    }

    override fun onRemoveNotification(stopForeground: Boolean) {
        Timber.d("Removing notification")

        // The notification is removed in whichever way it was posted: through the foreground
        // state, or through the notification manager.
        if(stopForeground)
        {
            stopForeground(true)
        }
        else {
            notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        }

        if(!isServiceBound) {
            Timber.i("Stopping service because notification was dismissed while no clients were bound")
            stopSelf()
        }
    }

    /**
     * A WifiLock is reference-counted by default, so each acquire on a focus gain is balanced by
     * the release on the next loss; the noisy listener follows the same pairing.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            Timber.d("Acquiring WiFi lock because audio focus is gained")
            wifiLock.acquire()
            noisyListener.register(this)
        } else {
            Timber.d("Releasing WiFi lock because audio focus is no longer held")
            wifiLock.release()
            noisyListener.unregister(this)
        }
    }

    override fun onFocusLost() {
        Timber.d("Stopping media session because audio focus was lost while playing")
        // If we lost audio focus while playing, then we also lost "noisy" audio due to the
        // ownership of focus and noisy are linked, so stop
        mediaSession.stop()
    }

    private fun startPlaylist(entries:List<PlayableAudioEntry>?, index:Int?) {
        // A null list becomes an empty playlist and a null index becomes 0; the playlist is loaded
        // before play so that playback starts at the chosen entry.
        mediaSession.load(urls = entries?:emptyList(), startIndex = index?:0)
        mediaSession.play()

        // The notification is shown only once, and later playlists reuse the one already on
        // screen.
        if(!notification.isShowing()) {
            notification.show()
        }
    }
}
