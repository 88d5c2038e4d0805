/*
 * Holds process-wide application state in a singleton. This covers the app id, a stable
 * segmentation id from shared preferences, the clock, article template, theme tinter, network
 * client, detected location and the current content source. init sets appId, stableSegmentId and
 * clock, and reading any lateinit property before it is assigned throws. The JvmName annotations
 * give the property getters JVM names that don't clash with the explicit accessor functions of the
 * same names.
 */
package com.obdaro.android.ui.application

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.webkit.WebView

import com.obdaro.android.data.preferences.impl.SharedPreferencesUserPreferenceRepository
import com.obdaro.android.data.tester.impl.SharedPreferencesTesterRepository
import com.obdaro.android.domain.UpdateAppIdUseCase
import com.obdaro.android.domain.sharedpreferences.GetDeviceUuidUseCase
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.article.utils.ArticleTemplate
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.jakewharton.threetenabp.AndroidThreeTen

import okhttp3.OkHttpClient

import org.threeten.bp.Clock

import timber.log.Timber

object AppStateManager
{
    private lateinit var detectedLocation: Location
    lateinit var httpClient: OkHttpClient
    @get:JvmName("networkServiceValue")
    lateinit var networkService: OkNetwork
    private var appDataManager: AppDataManager? = null
    @get:JvmName("loadingCompleteValue") @set:JvmName("loadingCompleteValue")
    var isLoadingComplete = false
    @get:JvmName("appIdValue")
    lateinit var appId: String
        private set
    @get:JvmName("stableSegmentIdValue")
    var stableSegmentId: Int = 0
    @get:JvmName("clockValue")
    lateinit var clock: Clock
        private set
    @get:JvmName("articleTemplateValue") @set:JvmName("articleTemplateValue")
    lateinit var articleTemplate: ArticleTemplate
    @get:JvmName("appThemeTinterValue") @set:JvmName("appThemeTinterValue")
    lateinit var appThemeTinter: AppThemeTinter
    var webViewDebugEnabled = false


    @get:JvmName("appDataValue")
    val appData: AppDataManager get() = appDataManager!!
    fun getDetectedLocation(): Location = detectedLocation

    // Accessor functions for the callers that use them in place of the properties.
    fun getAppData() = appData
    fun getNetworkService() = networkService
    fun isLoadingComplete() = isLoadingComplete
    fun setLoadingComplete(complete: Boolean) { isLoadingComplete = complete }
    fun getAppId() = appId
    fun getStableSegmentId() = stableSegmentId
    fun getClock() = clock
    fun getArticleTemplate() = articleTemplate
    fun setArticleTemplate(template: ArticleTemplate) { articleTemplate = template }
    fun getAppThemeTinter() = appThemeTinter
    fun setAppThemeTinter(tinter: AppThemeTinter) { appThemeTinter = tinter }

    fun init(context: Context)
    {
        // ThreeTen time zone data is set up before Clock.systemDefaultZone is called below.
        AndroidThreeTen.init(context)
        setApplicationProperties(context)
        setWebViewDebugEnable(false)
        Timber.v("Stable id is %s", stableSegmentId)
        clock = Clock.systemDefaultZone()
    }

    fun setWebViewDebugEnable(enable: Boolean)
    {
        WebView.setWebContentsDebuggingEnabled(enable)
        webViewDebugEnabled = enable
    }

    fun setDetectedLocation(location: Location?)
    {
        // A null update keeps the previous location. If none was ever set, getDetectedLocation
        // throws because the field is lateinit.
        if (location==null)
        {
            Timber.i("Using default locations because location update was null")
            return
        }
        Timber.i("Updating location to %s", location)
        this.detectedLocation = location

    }


    private fun setApplicationProperties(context: Context)
    {
        val sharedPreferences = getSharedPreferences(context)
        val newAppId = sharedPreferences.getString(
            "MobileLocalNews.SAVED_APP_ID",
            "3126")
        // The elvis covers getString returning null, so appId is never assigned null.
        appId = newAppId ?: "3126"
        stableSegmentId = Persistence.getStableSegmentationId(sharedPreferences)
    }

    fun getSharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences("MobileLocalNews.shared-preferences", Context.MODE_PRIVATE)

    fun setAppId(context: Context, appId: String)
    {
        // The content source and loading flag are cleared first, so appData throws until
        // setAppContent supplies new content. The id is then persisted through the use case and
        // stored in memory.
        appDataManager = null
        isLoadingComplete = false
        UpdateAppIdUseCase(SharedPreferencesUserPreferenceRepository(), SharedPreferencesTesterRepository()).invoke(context, appId)
        this.appId = appId
    }

    fun getUUID(context: Context) = GetDeviceUuidUseCase(SharedPreferencesUserPreferenceRepository()).invoke(context)


    fun setAppContent(context: Context, contentWarden: ContentWarden)
    {
        // One ContentWarden serves as both the settings retriever and the content retriever.
        appDataManager = AppDataManager(contentWarden, contentWarden)
        MLNSession.configureSentry(context)

    }

    fun provideAppId(context: Context): String
    {
        // In test mode the current id is returned without persisting, or the default if none is
        // set. Otherwise the default id is persisted through setAppId on every call and returned.
        if (BuildConfig.TEST_MODE)
        {
            return if (this::appId.isInitialized) appId else "3126"
        } else
        {
            "3126".let {
                setAppId(context, it)
                if (!this::appId.isInitialized) appId = it
                return it
            }
        }
    }
}
