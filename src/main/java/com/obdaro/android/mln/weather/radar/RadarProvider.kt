/*
 * Chooses which radar backend the weather screen uses and builds its fragment. Loader reads a JSON
 * setting, parses the provider name and keys, and emits one LoadingResult wrapping either a Barons
 * provider, once its product config loads, or a Wsi provider. A parse failure, an unknown name, a
 * missing key or a load error all end with Wsi. newRadarFragment then maps the chosen provider to
 * its fragment.
 */
package com.obdaro.android.mln.weather.radar

import androidx.fragment.app.Fragment
import com.baronservices.velocityweather.Core.APIClient
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.mln.weather.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.weather.radar.barons.mvp.BaronsRadarFragment
import com.obdaro.android.mln.weather.radar.twc.TwcRadarFragment
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import kotlin.jvm.JvmStatic
import rx.Observable
import timber.log.Timber

sealed class RadarProvider private constructor() {
    class Barons(val productConfig: BaronsProductConfig, accessKey: String, secretKey: String) : RadarProvider() {
        init {
            // Constructing a Barons sets the keys on the shared APIClient instance, so the keys
            // from the most recently built Barons are the ones in effect.
            APIClient.getInstance().setKeyAndSecret(accessKey, secretKey)
        }
    }

    class Wsi(val apiKey: String) : RadarProvider()


    fun newRadarFragment(channelId: String?): Fragment {
        return when (this) {
            is Wsi -> {
                TwcRadarFragment.newInstance(apiKey, channelId)
            }
            is Barons -> {
                BaronsRadarFragment.newInstance(channelId)
            }
        }
    }


    data class ConfigData(
            @Expose val provider: String?,
            @Expose val providerData: Data?
    ) {
        data class Data(
                @Expose val accessKey: String?,
                @Expose val secretKey: String?
        )
    }

    object Loader {
        @JvmStatic
        fun loadProvider(network: OkNetwork,
                         settings: SettingRetriever,
                         module: WeatherModule): Observable<LoadingResult> {
            val  providerConfig = settings.getSetting("WEATHER_PROVIDER_CONFIG")
            val configData: ConfigData? = providerConfig?.let {
                try {
                    // Malformed JSON or any other parse failure yields a null config, which later
                    // leads to the Wsi fallback.
                    OkUtil.gson().fromJson(it, ConfigData::class.java)
                } catch (t: Throwable) {
                    null
                }
            }

            val provider = configData?.provider?.let {
                try {
                    // valueOf needs an exact, case-sensitive match, so "baron" gives null and is
                    // treated like WSI.
                    ProviderName.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }

            return when (provider) {
                ProviderName.BARON -> {
                    Timber.d("Will create Barons RadarProvider")
                    // A BARON provider can only come from a non-null config, so the !! does not
                    // throw here.
                    val providerData = configData!!.providerData

                    // A Barons config missing either key is emitted as an error in the chain, so
                    // onErrorReturn below falls back to Wsi.
                    if (providerData?.accessKey == null || providerData.secretKey == null) {
                        Observable.error<RadarProvider>(IllegalStateException("Unable to create Barons radar with invalid config $providerConfig"))
                    } else {
                        BaronsProductConfig.getConfig(network, providerData.accessKey).map<RadarProvider> {
                            Barons(it, providerData.accessKey, providerData.secretKey)
                        }.toObservable()
                    }
                }
                // Empty emits nothing; first() below turns that into a NoSuchElementException, and
                // onErrorReturn then supplies Wsi, so both the WSI setting and an absent or
                // unreadable one end as Wsi.
                ProviderName.WSI, null -> {
                    Timber.d("Using WSI Radar provider")
                    Observable.empty<RadarProvider>()
                }
            }
                    // if the barons observable errors for any reason, provide a wsi one
                    .first()
                    .onErrorReturn {
                        // The Wsi key is taken from providerData.accessKey of the same config, or
                        // an empty string when that key or the config is absent.
                        Wsi(configData?.providerData?.accessKey ?: "")
                    }
                    .map { result ->
                        LoadingResult("RadarProviderLoader", ElapsedTime.time,
                                WeatherModule.RadarProviderApplier(module, result)
                        )
                    }

        }
    }

    enum class ProviderName {
        BARON,
        WSI
    }
}
