/*
 * Push helpers: opt-in and opt-out record the status change in analytics and toggle the push
 * manager, and getToken fetches the Firebase instance-id token of the app named "push" as an rx
 * Single. Token fetching first checks Play Services, and a positive result is cached in
 * playAlreadyVerified for the life of the object.
 */
package com.obdaro.android.data.push

import android.content.Context
import androidx.annotation.IntDef
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.android.ui.application.ModuleManager
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import rx.Single
import timber.log.Timber

object PushUtils {

  /**
   * Source retention means only lint checks the allowed values; any Int still compiles.
   */
  @Retention(AnnotationRetention.SOURCE)
  @IntDef(value = [kOptedIn, kOptedOut, kNotYetAsked])
  annotation class UserOptStatus

  private val TAG = PushUtils::class.java.name
  private var playAlreadyVerified = false

  /**
   * Keys are prefixed with the class name; the listener service reads both with a default of true.
   */
  val SETTING_SOUND = "$TAG.SETTING_SOUND"

  val SETTING_VIBRATE = "$TAG.SETTING_VIBRATE"

  fun getOptionString(@UserOptStatus pushOption: Int): String = when (pushOption) {
    kOptedIn -> "Opted in"
    kOptedOut -> "Opted out"
    kNotYetAsked -> "Not yet asked"
    else -> "Unknown"
  }

  @Suppress("DEPRECATION")
  private fun checkPlayServices(context: Context?): Boolean {
    // Only success is cached, so a device without Play Services is rechecked on every call;
    // context must be non-null at that point.
    if (playAlreadyVerified) return true

    if (!PlayServicesUtils.isGooglePlayServicesAvailable(context!!)) {
      Timber.i("This device is does not have Play Services available.")
      return false
    }
    playAlreadyVerified = true
    return true
  }

  @Suppress("DEPRECATION")
  fun optIn(session: MLNSession) {
    val pushModule = ModuleManager.getPushModule()
    val token = pushModule.fcmPushToken
    val pushManager = pushModule.pushManager
    session.recordEvent(
      session.eventFactory.createPushOptEvent(/*prevPushStatus=*/ kOptedOut, /*newPushStatus=*/ kOptedIn)
    )

    TrackEventUseCase().invoke(CustomEventDataMapper.mapJoinMainTopicGroupEvent())

    // Analytics are recorded even when the token is absent; only the push-enabled flag depends on
    // it.
    if (token.isPresent) {
      pushManager.setPushEnabled(true)
    } else {
      Timber.e("Cannot subscribe during opt-in because push token is absent!")
    }
  }

  @Suppress("DEPRECATION")
  fun optOut(session: MLNSession) {
    val pushModule = ModuleManager.getPushModule()
    val token = pushModule.fcmPushToken
    val pushManager = pushModule.pushManager
    val event = session.eventFactory.createPushOptEvent(/*prevPushStatus=*/ kOptedIn, /*newPushStatus=*/ kOptedOut)
    TrackEventUseCase().invoke(CustomEventDataMapper.mapLeaveMainTopicGroupEvent())
    session.recordEvent(event)

    if (token.isPresent) {
      pushManager.setPushEnabled(false)
    } else {
      Timber.e("Cannot unsubscribe during opt-opt because push token is absent!")
    }
  }

  fun getToken(context: Context): Single<String> {
    return when {
      // A missing Play Services check becomes an error Single rather than a thrown exception.
      checkPlayServices(context).not() -> Single.error(IllegalStateException("GooglePlayServices not found"))
      else -> Single.create { subscriber ->
        val app = FirebaseApp.getInstance("push")
        FirebaseInstanceId.getInstance(app).instanceId
            .addOnCompleteListener { task ->
              when {
                // A result that arrives after unsubscription is only logged and delivered to no
                // one.
                subscriber.isUnsubscribed -> Timber.v("Ignoring token result of subscriber is unsubscribed")
                task.isSuccessful.not() -> subscriber.onError(task.exception ?: IllegalStateException("GetInstanceId failed without an exception"))
                else -> subscriber.onSuccess(task.result.token)
              }
            }
      }
    }
  }
}
