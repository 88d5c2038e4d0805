/*
 * HomeScreenViewModel holds home screen state: the alert badge count, weather banner visibility,
 * the filtered category list and the subscription scroller data. init must run before
 * refreshAlerts, because the alert interactor and content URI are lateinit and throw if read
 * unset. A push reaches onNewPush, which calls refreshAlerts to zero the count and request alerts
 * with this view model as receiver. onAlerts or onNoAlertsVisible then set the count. Badge and
 * debug weather values are Compose state, and subscription data is published through LiveData.
 */
package com.obdaro.android.ui.homescreen.viewmodel

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.domain.ContentAlertInteractor
import com.obdaro.android.domain.PushNotificationInteractor
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.homescreen.views.utils.listeners.RefreshAlertsListener
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.obdaro.mlndata.alerts.ContentAlert
import com.obdaro.mlndata.alerts.ContentAlertService
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.common.collect.FluentIterable
import com.google.common.collect.ImmutableList

import rx.Observable

class HomeScreenViewModel : ViewModel(), ContentAlertInteractor.Receiver,
    PushNotificationInteractor.Receiver {

    private lateinit var alertInteractor: ContentAlertInteractor
    private lateinit var pushInteractor: PushNotificationInteractor
    private lateinit var contentUri: MlnJumpUri

    /**
     * Compose state, so a composition reading it recomposes whenever refreshAlerts, onAlerts or
     * onNoAlertsVisible write it.
     */
    var notificationNumber = mutableStateOf(0)
    var isInvertedColor = mutableStateOf(false)
    var isDebugWeatherVisible = mutableStateOf(false)
    var categoryList : ImmutableList<Category> = ImmutableList.of()
    var isWeatherVisible = false
    var isSubscriptionListVisible = false
    /**
     * When null, refreshAlerts only resets and re-requests the count.
     */
    var refreshAlertsListener: RefreshAlertsListener? = null

    /**
     * Writable backing field; outside code sees only the read-only subscriptionsData.
     */
    private val _subscriptionsData = MutableLiveData<ScrollableData>()
    val subscriptionsData: LiveData<ScrollableData>
        get() = _subscriptionsData

    fun init(context: Context) {
        val appData = AppStateManager.getAppData()
        categoryList = parseCategories(appData.content.categories)

        val sp = AppStateManager.getSharedPreferences(context)

        val contentAlertService = ContentAlertService(
            appData.content,
            ModuleManager.getPushModule().pushManager,
            false
        )
        // Built before push monitoring starts, because a push leads to refreshAlerts, which uses
        // this interactor.
        alertInteractor = ContentAlertInteractor.Impl(contentAlertService, sp)

        val pushModule = ModuleManager.getPushModule()
        // Without push support, an empty observable is monitored instead, so onNewPush is never
        // called.
        val notificationObservable = if (pushModule.doesAppSupportPush()) {
            pushModule.getNotificationObservable()
        } else Observable.empty()
        // A recreated screen calls init again on the same view model; the earlier monitoring ends
        // so each push reaches it once.
        if (::pushInteractor.isInitialized) pushInteractor.endMonitoring()
        pushInteractor = PushNotificationInteractor.Impl(notificationObservable)
        pushInteractor.monitorAlerts(this)

        contentUri = MlnJumpUri(SubcategoryType.PUSH)

        getWeatherVisibility(context)
    }

    override fun onCleared() {
        // The check covers a view model cleared without init ever having run.
        if (::pushInteractor.isInitialized) pushInteractor.endMonitoring()
    }

    /**
     * With no HIDE_WEATHER_WIDGET setting, or(false) yields false, so the banner is visible. A
     * non-null debug override stored in preferences then replaces that result, whatever the
     * setting said.
     */
    fun getWeatherVisibility(context: Context): Boolean {
        val settings = AppStateManager.getAppData().settings
        val sp = AppStateManager.getSharedPreferences(context)
        isWeatherVisible = !(settings.getSettingForKey(
            "HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN
        ).or(false))
        Persistence.getDebugWeatherBannerOverride(sp)?.let {
            isWeatherVisible = it
        }
        return isWeatherVisible
    }

    /**
     * The count is zeroed before the request, so if the answer arrives later, the badge shows 0 in
     * between. The listener's insertAlerts runs before its refreshAlerts.
     */
    fun refreshAlerts() {
        notificationNumber.value = 0
        alertInteractor.requestAlerts(contentUri, this)
        refreshAlertsListener?.insertAlerts()
        refreshAlertsListener?.refreshAlerts()
    }

    private fun updateNotificationNumber(value: Int){
        notificationNumber.value = value
    }

    override fun onAlerts(alerts: MutableList<ContentAlert>) {
        updateNotificationNumber(alerts.size)
    }

    override fun onNoAlertsVisible() {
        updateNotificationNumber(0)
    }

    override fun onNewPush(message: PushMessage?) {
        refreshAlerts()
    }

    /**
     * Runs the same setting-then-override steps as getWeatherVisibility, but writes only to the
     * Compose state and leaves isWeatherVisible untouched.
     */
    fun debugMenuIsWeatherVisible(context: Context){
        val settings = AppStateManager.getAppData().settings
        val sp = AppStateManager.getSharedPreferences(context)
        var weatherVisibility = !(settings.getSettingForKey(
            "HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN
        ).or(false))
        Persistence.getDebugWeatherBannerOverride(sp)?.let{
            weatherVisibility = it
        }
        isDebugWeatherVisible.value = weatherVisibility
    }

    // Keeps only the categories of type 1
    private fun parseCategories(categories: List<Category>): ImmutableList<Category> {
        // The filter is wrapped as a Guava predicate, and toList returns an immutable copy.
        return FluentIterable.from(categories)
            .filter(
                RxDataUtils.filterAsPredicate(
                    Categories.getTypeFilter(
                        1
                    )
                )
            )
            .toList()
    }

    /**
     * Returns null in two cases. When the scroller is switched off, the LiveData keeps its
     * previous value. When the topic list is null or empty, null is posted to the LiveData.
     * LiveData.setValue must be called on the main thread.
     */
    fun getSubscriptionData(context: Context): ScrollableData? {
        isSubscriptionListVisible = refreshSubscriptionVisibility(context)
        if(!isSubscriptionListVisible) return null
        val topicList = ModuleManager.getPushModule().getTopicList(true)
        val value = if(topicList == null || topicList.size<1 || !isSubscriptionListVisible) null else ScrollableData(topicList)
        _subscriptionsData.value = value
        return value
    }

    fun refreshSubscriptionData(context: Context){
        // The return value is dropped; observers of subscriptionsData receive the update.
        getSubscriptionData(context)
    }

    fun refreshSubscriptionVisibility(context: Context): Boolean {
        return Persistence.getShouldShowHomeScreenScroller(AppStateManager.getSharedPreferences(context))
    }
}
