package com.obdaro.android.data.ads.mediation

import android.content.Context
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import java.util.concurrent.TimeUnit
import rx.Observable
import timber.log.Timber

sealed class AdRequest<AD : Any>(val type: String) {

    /**
     * A helpful string to tell you what type of AD this is and which network (if present)
     *
     * @see SafeAdRequest.name
     */
    abstract val name: String

    /**
     * Wrapped requests use a timeout in milliseconds; unwrapped requests report their own value.
     */
    abstract val timeOut: Int?

    /**
     * Returns the [Observable] of the requested AD or nothing.
     */
    abstract fun requestAd(context: Context, targeting: AdTargeting): Observable<AD>

    //One abstract request class per ad type, so that it is clear what type of adapter is being worked with
    abstract class Banner : AdRequest<AdResponse.Banner>("Banner")

    abstract class MixedMode : AdRequest<AdResponse.Mixed>("MixedMode")

    abstract class Video : AdRequest<AdResponse.Video>("Video")

    abstract class Stream : AdRequest<AdResponse.Stream>("Stream")

    abstract class Related : AdRequest<AdResponse.Related>("Related")

    abstract class AppOpen : AdRequest<AdResponse.AppOpen>("AppOpen")

    /**
     * A wrapper for an [AdRequest] which has certain guarantees:
     * - No crash on failure.
     * - Enforces timeout.
     * - Will not be requested again, if it sends an error OR times out
     */
    class SafeAdRequest<AD : Any>(
        val request: AdRequest<AD>,
        override val timeOut: Int
    ) :
        AdRequest<AD>("Safe[${request.type}]") {

        // Volatile because errors and timeouts may set it on another thread than the one that
        // later checks it.
        @Volatile
        var failed = false

        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AD> {
            // Holds the context weakly so a pending request does not keep it alive.
            val contextRef by CheckedWeakRef(context)

            return Observable.defer {

                // The check happens inside defer, so it is made on each subscription, not once
                // when the observable is built.
                if (failed) {
                    Timber.d("Skipping request %s because it has failed before", request.toLoggable())
                    return@defer Observable.empty<AD>()
                }

                request
                    .requestAd(contextRef, targeting)
                    .timeout(
                        timeOut.toLong(),
                        TimeUnit.MILLISECONDS
                    )
                    .doOnError {
                        Timber.w(
                            it,
                            "Failure while attempting to request ad from %s",
                            request.toLoggable()
                        )

                        // After an error or timeout this wrapper emits nothing for the rest of its
                        // life; nothing here resets the flag.
                        failed = true
                    }
                    .onErrorResumeNext(Observable.empty())
            }
        }

        override val name: String
            get() = request.name
    }

    fun toLoggable(): String {
        // Wrappers are unwrapped so that the log shows the real adapter class, e.g. "<Safe[Banner]
        // - XBanner(name)>".
        val request = (this as? SafeAdRequest<*>)?.request ?: this
        return "<$type - ${request::class.java.simpleName}($name)>"
    }
}
