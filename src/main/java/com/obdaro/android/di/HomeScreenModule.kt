/*
 * Builds the home-screen configuration during app loading and wraps it in a LoadingResult. Its
 * applier hands a new HomeScreenModule to AppLoadingActivity. A missing FEATURE_PAGE_DOMAIN
 * setting yields an error configuration rather than a failed Single, so the result is still
 * emitted.
 */
package com.obdaro.android.di

import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.homescreen.HomescreenConfiguration
import rx.Observable
import rx.Single

class HomeScreenModule(
  val config: HomescreenConfiguration
) {

  object Loader {
    @JvmStatic
    fun load(settings: SettingRetriever): Observable<LoadingResult> {
      val networkService = AppStateManager.networkService
      val appId = AppStateManager.getAppId()
      // The time is read when load is called, not when the configuration arrives, because
      // Single.just takes an already computed value.
      return Single.zip(
        Single.just(ElapsedTime.getTime()),
        // Without a feature page domain, fall back to an error configuration
        settings.getSetting("FEATURE_PAGE_DOMAIN")
          ?.let { HomescreenConfiguration.create(networkService, it, appId) }
          ?: Single.just(HomescreenConfiguration.createErrorConfiguration(Throwable("Empty config. No host found")))
      ) { time, config ->
        val module = HomeScreenModule(config)

        LoadingResult(
          "HomeScreenModule",
          time,
          LoadingResult.Applier { activity: AppLoadingActivity -> activity.applyHomeScreenModule(module) }
        )
      }.toObservable()
    }
  }
}
