/*
 * Builds the app's content warden. App-level settings are read from AppStateManager, a category
 * converter is configured from them, and ContentWarden is asked to load content for this app id.
 * The returned Observable does that work on the IO scheduler and logs category and subcategory
 * counts for each emitted warden.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.warden.CategoryConverter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.content.warden.MlnContentSource
import com.google.common.collect.FluentIterable
import com.google.common.collect.Iterables

import javax.inject.Inject

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class LoadAppDataUseCase @Inject constructor()
{
    operator fun invoke (context: Context): Observable<ContentWarden>
    {
        return loadAppData(context);
    }

    private fun loadAppData(context: Context): Observable<ContentWarden>
    {
        val service = AppStateManager.getNetworkService()
        val appId = AppStateManager.provideAppId(context)

        val prefs = AppStateManager.getSharedPreferences(context)
        val shouldShowHidden = Persistence.shouldShowHiddenContent(prefs)
        // Unsupported radar content is filtered only when Google Play services are unavailable on
        // the device.
        val shouldFilterRadar = !PlayServicesUtils.isGooglePlayServicesAvailable(context)

        // Device-type filtering is given "android", and unknown entries are always filtered. Dead
        // and empty filtering is switched off when hidden content is enabled, so dead and empty
        // categories then remain.
        val converter = CategoryConverter.Builder()
            .filterDead(!shouldShowHidden)
            .filterEmpty(!shouldShowHidden)
            .filterDeviceTypes("android")
            .filterUnknown(true)
            .filterUnsupportedRadar(shouldFilterRadar)
            .build()

        val source = MlnContentSource(service, converter)
        return ContentWarden.createForApp(source, appId, ContentWarden.AppType.ANDROID)
            .doOnNext { warden ->
                val content = warden
                val categoryCount = Iterables.size(content!!.getCategories())
                val subcatCount = FluentIterable.from(content.getCategories())
                    .transformAndConcat(Categories.TO_SUBCATS).size()
                Timber.i(
                    "**** ContentWarden created for AppId %s with %d categories and %d subcategories",
                    appId, categoryCount, subcatCount
                )
            }
            .subscribeOn(Schedulers.io()) }
}
