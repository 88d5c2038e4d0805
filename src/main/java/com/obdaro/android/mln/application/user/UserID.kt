package com.obdaro.android.mln.application.user

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obdaro.android.ui.application.AppStateManager
import rx.Single
import rx.schedulers.Schedulers
import timber.log.Timber

object UserID {
    /**
     * The device's advertising id, looked up off the main thread. When the id cannot be had
     * (no Play services, ad tracking limited by the user) it resolves to the app's own device id
     * if [fallbackToDeviceId] is set, and fails otherwise.
     */
    @JvmStatic
    fun resolveId(context: Context, fallbackToDeviceId: Boolean): Single<String> {
        val appContext = context.applicationContext
        return Single.fromCallable {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                check(!info.isLimitAdTrackingEnabled && info.id != null) { "Advertising id is not available" }
                info.id!!
            } catch (e: Exception) {
                if (!fallbackToDeviceId) throw e
                Timber.i(e, "Using the device id in place of the advertising id")
                AppStateManager.getUUID(appContext)
            }
        }.subscribeOn(Schedulers.io())
    }
}
