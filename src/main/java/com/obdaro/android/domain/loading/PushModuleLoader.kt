/*
 * Creates the push module lazily: each subscription calls call(), which builds a PushModule
 * Observable and maps every emitted module to a LoadingResult applying it. The context is held
 * weakly, so it must still exist at subscription time.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.functions.Func0

class PushModuleLoader(context: Context, private val settings: SettingRetriever,
                       private val warden: ContentWarden) : Func0<Observable<LoadingResult>> {
  /**
   * Weakly held, so it can be null by the time call() runs.
   */
  private var context: Context? by WeakRef(context)

  override fun call(): Observable<LoadingResult> {
    val startMs = ElapsedTime.getTime()
    // Fails the subscription if the context has already been released.
    val context = context ?: throw IllegalStateException(
        "Context must be available to create push manager")

    val network = AppStateManager.getNetworkService()
    val pushAppId = AppStateManager.getAppId()
    // Test builds pass a fixed id instead of the app id.
    val segmetAppId = if (BuildConfig.TEST_MODE) "3126" else pushAppId
    val pushModuleObs = PushModule.create(context, segmetAppId, network, settings, warden)
    return pushModuleObs.map { pushModule -> LoadingResult(TAG, startMs) { it.applyPushModule(pushModule) } }
  }

  companion object {
    const val TAG = "PushModuleLoader"
    @JvmStatic
    fun create(context: Context, settings: SettingRetriever, warden: ContentWarden): Observable<LoadingResult> {
      // defer makes the start time and the context check happen per subscription.
      return Observable.defer(PushModuleLoader(context, settings, warden))
    }
  }
}
