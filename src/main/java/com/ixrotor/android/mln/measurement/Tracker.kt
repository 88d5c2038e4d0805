package com.ixrotor.android.mln.measurement

import android.content.Context
import android.net.Uri
import android.view.WindowManager
import com.ixrotor.android.mln.measurement.register.Hit
import timber.log.Timber

/**
 * Wrapper around a Google Analytics tracker.
 * You can send any event directly from here.
 * However an event builder is provided for convenient hits building.
 *
 * To get an instance of this class you must use [GoogleAnalytics.newTracker]
 * @constructor [context] used for get the app info, DP resolution and user language
 * @param [trackingId] the tracking id of the GoogleAnalytics view
 * @param [clientId] the identifier id of the consumer
 * @param [googleAnalytics] the instance of [GoogleAnalytics]
 */
class Tracker(context: Context,
              private val trackingId: String,
              private val clientId:String,
              private val googleAnalytics: GoogleAnalytics){

    private  val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Application identifier
     */
    private val appIdentifier = context.packageName
    private var appVersion: String = context.getAppVersion()
    private var appName: String = context.getAppName()
    private var dataSource = "app_android"
    /**
     * The language code
     */
    val userLanguage: String = context.getCurrentLocale().language

    /**
     * Overrides the application name sent with every hit.
     */
    fun setAppName(newName: String) {
        appName = newName
    }

    /**
     * Overrides the application version sent with every hit.
     */
    fun setAppVersion(version: String) {
        appVersion = version
    }

    /**
     * Overrides the data source sent with every hit.
     */
    fun setDataSource(sourceName: String) {
        dataSource = sourceName
    }

    /**
     * If enabled then set "aip = 1", otherwise removes the anonymize param.
     *
     * @param shouldEnable pass true to enable anonymize IP.
     */
    fun setAnonymizeIp(shouldEnable: Boolean) {
        if (shouldEnable) {
            // Global values are stored on the shared GoogleAnalytics instance, so this setting
            // applies to hits from every tracker.
            googleAnalytics.globalValues["aip"] = "1"
        } else {
            googleAnalytics.globalValues.remove("aip")
        }
    }

    /**
     * If called with a non-null user agent then set the user agent. Otherwise use the default user agent.
     *
     * @param customUserAgent the user agent to use for uploading data to Google Analytics. Pass null to use user agent.
     */
    fun setUserAgent(customUserAgent: String?) {
        if (customUserAgent != null) {
            // Stored on the shared instance, so the user agent applies to every tracker's later
            // hits.
            googleAnalytics.globalValues["ua"] = customUserAgent
        } else {
            googleAnalytics.globalValues.remove("ua")
        }
    }

    /**
     * Sets the screen name in the globalMeasurement params
     *
     * @param screenName the screen name to set.
     */
    fun setScreenName(screenName: String?) {
        val finalScreenName = screenName ?: ScreenViewBuilder.UNKNOWN_SCREEN
        // Written to the shared global values, so every later hit from any tracker carries this
        // screen name until it is set again.
        googleAnalytics.globalValues["cd"] = finalScreenName
    }

    /**
     * Sets the page name and page title in globalMeasurement params
     *
     * @param pageName the page name to set.
     * @param pageTitle the page title to set.
     */
    fun setPage(pageName: String?, pageTitle: String?) {
        val finalPageName = pageName ?:  PageViewBuilder.UNKNOWN_PAGE
        val finalPageTitle = pageTitle ?: PageViewBuilder.UNKNOWN_PAGE
        // Both values are shared by all trackers; a null argument becomes "Unknown_Page" rather
        // than removing the param.
        googleAnalytics.globalValues["dl"] = finalPageName
        googleAnalytics.globalValues["dt"] = finalPageTitle
    }

    /**
     * Add the static values to the GoogleAnalytics report, concatenate to url format and send to the Dispatcher
     * @param attributes the event attributes
     */
    fun send(attributes: Map<String, String>){
        val globalMeasurement = mutableMapOf<String,String>()
        globalMeasurement["aid"] = appIdentifier
        globalMeasurement["an"] = appName
        globalMeasurement["av"] = appVersion
        globalMeasurement["cid"] = clientId
        globalMeasurement["ds"] = dataSource
        // The resolution is read again on every send, so it follows rotation and display changes.
        globalMeasurement["sr"] = windowManager.getDpResolution()
        // Only a default: builders set "t" to "pageview" or "screenview", and attributes are
        // applied last and override it.
        globalMeasurement["t"] = "event"
        globalMeasurement["ul"] = userLanguage
        globalMeasurement["v"] = "1"
        globalMeasurement["tid"] = trackingId
        // Precedence runs from these defaults, then global values, then attributes, each
        // overriding keys set earlier; a global "t" or "tid" would replace the ones above.
        globalMeasurement.putAll(googleAnalytics.globalValues)

        // add the event attributes
        globalMeasurement.putAll(attributes)

        val urlParams = globalMeasurement.toParams()
        Timber.d("Registering: $urlParams")
        val hit = Hit(urlParams)
        googleAnalytics.addHit(hit)
    }

    /**
     * An extension function that can format the params map to an URL format
     * e.g.
     *          Map("key1" to "value1", "key2" to "value2") --> key1=value1&key2=value2
     */
    private fun Map<String, String>.toParams(): String {
        // Keys are sorted so the same map always gives the same string, e.g. {"v":"1","aid":"x"}
        // gives "aid=x&v=1".
        val keysList = this.keys.sorted()
        this.let{ params ->
            val builder = StringBuilder()
            keysList.forEach {
                builder.append(Uri.encode(it))
                builder.append("=")
                builder.append(Uri.encode(params[it]))
                // Keys are unique, so this is true for every key but the last and no trailing "&"
                // is added.
                if(keysList.lastIndexOf(it) < keysList.lastIndex){
                    builder.append("&")
                }
            }
            return builder.toString()
        }
    }
}
