/*
 * Requests the app-open and front-page ads in parallel and turns them into one LoadingResult that
 * applies both to an AdModule. Each request is wrapped so that no fill, failure or timeout
 * resolves to AdUpdater.EMPTY, which lets the zip always complete. The debug tag records which
 * placements were filled.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import android.location.Location
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.AdModule
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.util.StringUtils
import rx.Observable
import rx.Single
import timber.log.Timber
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

object AdRequestLoader {
  private const val TAG = "AdRequestLoader"
  @JvmStatic
  fun create(context: Context, location: Location, adModule: AdModule): Observable<LoadingResult> {
    val adManager = adModule.manager

    //region single creation
    val appOpen = requestApplier(adManager.createAppOpenMediator(
        ContextId.APP_OPEN, AdTargeting.appOpen(location)), "APP_OPEN", context) {
      AdModule.AdUpdater.AppOpen(it)
    }
    val frontPage = requestApplier(adManager.createStreamMediator(
        ContextId.FRONT_PAGE, AdTargeting.frontpage(location)), "FRONT_PAGE", context) {
      AdModule.AdUpdater.FrontPage(it)
    }
    //endregion

    val start = Single.defer<Long> { Single.just(ElapsedTime.getTime()) }

    return Single.zip(start, appOpen, frontPage) { startMs, appAdUpdater, frontAdUpdater ->
      val end = ElapsedTime.getTime()
      Timber.d("Ads -> Ad request completed in %d ms", end - startMs)

      // Filled placements are appended, e.g. both filled gives
      // "AdRequestLoader-APP_OPEN-FRONT_PAGE", neither gives plain "AdRequestLoader".
      var debugTag = TAG
      if (appAdUpdater != AdModule.AdUpdater.EMPTY) {
        debugTag += "-APP_OPEN"
      }
      if (frontAdUpdater != AdModule.AdUpdater.EMPTY) {
        debugTag += "-FRONT_PAGE"
      }
      LoadingResult(debugTag, startMs) {
        appAdUpdater.apply(adModule)
        frontAdUpdater.apply(adModule)
      }
    }.toObservable()
  }

  /**
   * Produces an AdUpdater for one placement, read from the FRONT_PAGE_AD_LOAD_TIMEOUT setting with
   * a default of 5, so the default allows 5000 ms.
   */
  private fun <AD : Any> requestApplier(adFetcher: AdMediator<AD>, name: String, context: Context, converter: (AD) -> AdModule.AdUpdater): Single<AdModule.AdUpdater> {
    val adTimeoutSec = StringUtils.parseIntFromSettingString(
        AppStateManager.getAppData().settings.getSetting("FRONT_PAGE_AD_LOAD_TIMEOUT"), 5)
    return adFetcher.request(context)
        .toSingle()
        .flatMap {
          val just = Single.just(it)
          // A prefetchable response is emitted only after its prefetch Completable finishes, so
          // the prefetch time counts against the timeout.
          if (it is AdResponse.Prefetchable) {
            it.onPrefetchAdContent().andThen(just)
          } else {
            just
          }
        }
        .map(converter)
        .doOnSuccess { Timber.d("Ads -> %s ad request was filled", name) }
        .doOnError {
          // NoSuchElementException, from toSingle on an empty source, is treated as no fill rather
          // than a failure.
          if (it is NoSuchElementException) {
            Timber.d("Ads -> %s request returned with no fill", name)
          } else {
            Timber.w(it, "Ads -> Failed while requesting %s", name)
          }
        }
        .timeout(adTimeoutSec * 1000L, TimeUnit.MILLISECONDS)
        .onErrorResumeNext(Single.just(AdModule.AdUpdater.EMPTY))
  }
}
