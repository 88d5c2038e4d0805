package com.obdaro.android.domain.audio

import android.content.Context
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.media.AudioManager.OnAudioFocusChangeListener
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Observable.OnSubscribe
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * Requests audio focus on subscription and emits the raw focus change codes until unsubscribed.
 */
class RxAudioManager(manager: AudioManager,
                     val stream: Int,
                     val request: Int) : OnSubscribe<Int> {

    /**
     * Held weakly so a pending subscription never keeps the system service alive; if collected,
     * subscribers just complete.
     */
    private val managerRef by WeakRef(manager)

    enum class AudioFocus {
        GAINED,
        LOST,
        LOST_TRANSIENT,
        LOST_CAN_DUCK
    }

    override fun call(subscriber: Subscriber<in Int>) {
        // Guards the subscriber so no emission reaches it after completion, error or unsubscribe.
        val safe = SafeSubscriber(subscriber)

        val manager = managerRef
        if (manager == null) {
            safe.onCompleted()
            return
        }

        // Changes arriving after unsubscribe are dropped rather than emitted.
        val listener = OnAudioFocusChangeListener {
            if (!safe.isUnsubscribed) {
                safe.onNext(it)
            }
        }
        // Registered before the request so a later unsubscribe also abandons focus with this same
        // listener; if already unsubscribed, focus is never requested.
        safe.add(Subscriptions.create { manager.abandonAudioFocus(listener) })
        if (safe.isUnsubscribed) return

        val status = manager.requestAudioFocus(listener, stream, request)

        // A granted request produces no listener callback, so the grant is emitted here; a delayed
        // or failed request emits nothing.
        if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !safe.isUnsubscribed) {
            // an immediately granted request is emitted right away as the requested focus
            Timber.i("Immediately marking focus as granted")
            // Emits the requested duration hint, so only a hint of AUDIOFOCUS_GAIN maps to GAINED;
            // other hints fail the map.
            safe.onNext(request)
        }
    }

    companion object {
        /**
         * Performs a request on the system so status events will be issued
         */
        @JvmStatic
        fun request(context: Context, streamType: Int,
                    durationHint: Int): Observable<AudioFocus> {
            // Each subscription makes its own focus request; unsubscribing abandons it.
            return Observable
                    .unsafeCreate(RxAudioManager(context.getSystemService(
                            Context.AUDIO_SERVICE) as AudioManager, streamType, durationHint))
                    .map {
                        // Any unmapped code errors the stream, which ends the subscription and
                        // abandons focus.
                        when (it) {
                            AUDIOFOCUS_GAIN -> AudioFocus.GAINED
                            AUDIOFOCUS_LOSS -> AudioFocus.LOST
                            AUDIOFOCUS_LOSS_TRANSIENT -> AudioFocus.LOST_TRANSIENT
                            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AudioFocus.LOST_CAN_DUCK
                            else -> throw IllegalStateException("Unknown focus type $it")
                        }
                    }
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
