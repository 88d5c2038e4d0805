/*
 * Decides the CCPA compliance settings during app loading and wraps them in a loading result. The
 * CCPA configuration is fetched using the domain from app settings, or replaced by an error
 * configuration when no domain is set. A GeoIP lookup may then change its isGdpr flag. The
 * configuration is zipped with a timestamp into a LoadingResult, whose applier hands a
 * ComplianceModule to the activity.
 */
package com.obdaro.android.domain

import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.compliance.geoip.GeoIpLookup
import com.obdaro.mlndata.compliance.geoip.GeoIpLookupFactory
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork

import rx.Observable
import rx.Single

import timber.log.Timber

object LoadComplianceUseCase {

    /**
     * Loads app data to determine which compliance to use.
     */
    fun load(settings: SettingRetriever, hasShownCcpa: Boolean, useExternalProvider: Boolean): Observable<LoadingResult> {

        val service = AppStateManager.getNetworkService()
        val appId = AppStateManager.getAppId()

        // The time is read once, when load is called rather than at subscription. It becomes the
        // msElapsed value of the result.
        val timestamp = Single.just(ElapsedTime.getTime())

        // Load CCPA
        val ccpaDomain = settings.getSetting("CCPA_DOMAIN")
        // A missing CCPA_DOMAIN, or create returning null, yields an error configuration carrying
        // one message instead of failing the stream.
        val ccpaConfigSingle: Single<CcpaConfiguration> =
                (if (ccpaDomain == null) null else CcpaConfiguration.create(service, ccpaDomain, appId))
                        ?: Single.just(CcpaConfiguration.createErrorConfiguration(listOf("Loading: AppSettings.CCPA_DOMAIN not set for this app.")))
        
        val ccpaConfigSingleWithGeo = getCCPAWithGeoIP(settings, service, hasShownCcpa, ccpaConfigSingle)

        // Use GeoIP result unless an external provider is used
        val geoIpResultSingle: Single<CcpaConfiguration> = if (!useExternalProvider) ccpaConfigSingleWithGeo else ccpaConfigSingle

        // Emits one LoadingResult after both singles succeed. An error in either one ends the
        // observable with that error.
        return Single.zip(timestamp, geoIpResultSingle) { elapsed, ccpaConfig -> loadingResult(ccpaConfig, elapsed) }
                .toObservable()
    }
    
    private fun getCCPAWithGeoIP(settings: SettingRetriever, service: OkNetwork, hasShownCCPA: Boolean, ccpaConfigSingle: Single<CcpaConfiguration>): Single<CcpaConfiguration> {
        val geoIpLookup: GeoIpLookup? = settings.getSetting("GEOIP_SERVICE_CONFIG") { settingValue ->
            GeoIpLookupFactory.create(service, settingValue)
        }


        // The lookup is skipped when CCPA has already been shown, or when the GEOIP_SERVICE_CONFIG
        // setting yields no lookup.
        return if (hasShownCCPA || null == geoIpLookup) ccpaConfigSingle
        else ccpaConfigSingle.flatMap { config ->
            // This lookup is only used to determine if we must turn off 
            // UI Elements that come from CCPA
            if (!config.isLive || !config.shouldShowWarmWelcome) {
                // Config isn't live or warm welcome isn't going to be displayed. No need for lookup
                Single.just(config)
            } else {
                // Only do this lookup if warm welcome is going to be displayed 
                geoIpLookup.lookupComplianceAreas()
                        .map {
                            // An area of CCPA or UNKNOWN sets isGdpr to true on a copy of the
                            // configuration. Any other area sets it to false.
                            config.copy(
                                    isGdpr = it == Compliance.CCPA || it == Compliance.UNKNOWN
                            )
                        }
                        .toSingle()
            }
        }
    }

    private fun loadingResult(ccpaConfig: CcpaConfiguration, msElapsed: Long): LoadingResult {
        val complianceModule = ComplianceModule(ccpaConfig)
        // The errors are logged only when the applier runs, not when the result is built.
        return LoadingResult("ComplianceModule", msElapsed, {
                if (ccpaConfig.isErrorConfig) {
                    Timber.i("Ccpa is errored. Setting isLive to false. Errors:")
                    ccpaConfig.errors.forEach { error: String -> Timber.i("  $error") }
                }
                it.applyComplianceModule(complianceModule)
            })
    }
}
