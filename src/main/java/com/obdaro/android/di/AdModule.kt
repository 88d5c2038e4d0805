/*
 * Holds the stream ad for the front page and a one-shot app-open ad, both written by
 * AdUpdater.apply. The app-open ad is cleared by consumeAppOpen on its first read, while the
 * front-page ad stays until another FrontPage update replaces it; EMPTY changes neither.
 */
package com.obdaro.android.di

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdResponse

class AdModule(
  val config: AdConfiguration,
  val manager: AdManager
) {

  /**
   * The nested AdUpdater can still write this despite the private setter.
   */
  var frontPageNativeAd: AdResponse.Stream? = null
    private set

  private var appOpenNativeAd: AdResponse.AppOpen? = null

  /** Returns the pending app-open ad and clears it so it is shown only once. */
  fun consumeAppOpen(): AdResponse.AppOpen? {
    val ad = appOpenNativeAd
    appOpenNativeAd = null
    return ad
  }

  sealed class AdUpdater {
    class FrontPage(val ad: AdResponse.Stream) : AdUpdater()
    class AppOpen(val ad: AdResponse.AppOpen) : AdUpdater()
    object EMPTY : AdUpdater()

    fun apply(adModule: AdModule) {
      when (this) {
        is AppOpen -> adModule.appOpenNativeAd = this.ad
        is FrontPage -> adModule.frontPageNativeAd = this.ad
        else -> {}
      }
    }
  }
}
