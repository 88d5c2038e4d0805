/*
 * Builds the app's ad module as a one-shot Observable of LoadingResult. A load start time is
 * zipped with an AdConfiguration fetched from the AD_CONFIG_HOST setting; an error config is used
 * instead when there is no host or ads are disabled. On the main thread the configuration then
 * feeds an AdManager that registers header-bidding and mediation network factories. That manager
 * is wrapped in an AdModule, and the result's callback passes it to applyAdModule.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.data.ads.mediation.gam.GamAdNetwork
import com.obdaro.android.data.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.data.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.data.ads.mediation.taboola.TaboolaAdNetwork
import com.obdaro.android.data.ads.mediation.vast.VastAdNetwork
import com.obdaro.android.di.AdModule
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

object AdModuleLoader {

  @JvmStatic
  fun loader(context: Context, settings: SettingRetriever): Observable<LoadingResult> {
    val network = AppStateManager.getNetworkService()
    val appId = AppStateManager.getAppId()
    // A9 and Facebook factories receive this delegated reference instead of the raw context.
    val contextRef by CheckedWeakRef(context)

    // The host is dropped when ads are disabled in the developer settings
    val host = settings.getSettingForKey("AD_CONFIG_HOST").orNull()
        ?.takeIf { !AdvancedSettingsFragment.shouldDisableAds(AppStateManager.getSharedPreferences(context)) }

    // Single.just evaluates ElapsedTime.getTime() when loader() is called, so startMs marks the
    // call, not the subscription.
    return Single.zip(
        Single.just(ElapsedTime.getTime()),
        host?.let {
          // With a host present the configuration comes from the network; otherwise the error
          // config still lets the chain build a module.
          AdConfiguration.create( network, it, appId)
        } ?: Single.just<AdConfiguration>(
            AdConfiguration.createErrorConfig( Throwable("Empty ad config (no host found or disabled in dev settings") ))
    ) { startMs, config ->
      TimedConfig(startMs, config) }
        .observeOn(  AndroidSchedulers.mainThread())
        .map { (startMs, config) ->
          val adManager = AdManager.create(config) {
            headerFactories.put( HeaderNetworkType.A9,
                A9HeaderNetwork.Factory(contextRef)
            )
            headerFactories.put( HeaderNetworkType.PREBID,
                PrebidHeaderNetwork.Factory()
            )
            networkFactories.put(NetworkType.MLN,
                MlnAdNetwork.Factory(network)
            )
            networkFactories.put(
                NetworkType.DFP, GamAdNetwork.Factory(
                settings))
            // Without Play Services no FACEBOOK factory is registered at all, so that network type
            // has no entry in networkFactories.
            if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
              networkFactories.put(NetworkType.FACEBOOK,
                  FacebookAdNetwork.Factory(contextRef)
              )
            } else {
              Timber.e("Not initializing facebook")
            }
            networkFactories.put(NetworkType.NATIVO,
                NativoAdNetwork.Factory(context)
            )
            networkFactories.put(
                NetworkType.VAST, VastAdNetwork.Factory())
            networkFactories.put(
                NetworkType.TABOOLA, TaboolaAdNetwork.FACTORY)
          }
          val module = AdModule(config, adManager)
          LoadingResult("AdModuleLoader", startMs) {
            it.applyAdModule(module) }
        }
        .toObservable()
  }

  /**
   * Data class so the map step can destructure it into startMs and config.
   */
  private data class TimedConfig(val startMs: Long, val config: AdConfiguration)
}
