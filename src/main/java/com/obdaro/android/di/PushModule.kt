/*
 * Builds and holds the app's push state. The companion's create() fetches the device's push token
 * once and shares it through publish. That one token picks the push service (a no-op one when
 * there is no token or the given app id differs from the stored one) and is zipped with the
 * resulting PushManager into a PushModule. Construction migrates the legacy opt-in preference,
 * decides whether the home screen scroller shows, and on Android O and up enables push and
 * registers notification channels. The instance then answers whether push is possible, lists topic
 * and weather channels, and relays incoming alerts over a named bus, while the static helpers
 * combine those checks.
 */
package com.obdaro.android.di

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.data.extensions.immutableCopy
import com.obdaro.android.data.push.ChannelRepos
import com.obdaro.android.data.push.PushUtils
import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.data.ChannelConfigData
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable
import com.newssynergy.farm.R
import rx.Observable
import timber.log.Timber

/**
 * Constructor values arrive from create(): fcmPushToken is absent when no token could be fetched,
 * and doesDeviceSupportPush is absent unless a tester override forces a value.
 */
public class PushModule(
    context: Context,
    val pushManager: PushManager,
    val fcmPushToken: Optional<String>,
    private val isAppPushEnabled: Boolean,
    hasWxPush: Boolean,
    private val doesDeviceSupportPush: Optional<Boolean>
) {
    /**
     * Alerts handed to onNewAlert are sent on this bus, named by NOTIFICATION_PUSH_BUS, and reach
     * whoever subscribed through getNotificationObservable.
     */
    private val notificationBus: RxBus<PushMessage> = RxBus.publishBus(NOTIFICATION_PUSH_BUS)

    /**
     * Computed once at construction from constructor values only, so it is the same test the init
     * block applies before enabling push.
     */
    val canPush: Boolean = doesAppSupportPush() && doesDeviceSupportPush()

    init {
        // Migrate the legacy opt-in preference into the push manager and onboarding state
        val sharedPreferences = AppStateManager.getSharedPreferences(context)
        // The legacy value maps as 1 = opted in, 3 = not yet onboarded, anything else = onboarded;
        // the key is removed once the notification channels below have read it, so this migration
        // runs only once.
        if (sharedPreferences.contains(Persistence.USER_PUSH_OPTED_IN)) {
            val userOptInStatus = Persistence.getUserOptInStatus(sharedPreferences)
            // Only status 1 enables push here; on Android O and up the block further down sets
            // push enabled again whenever push is possible.
            pushManager.setPushEnabled(userOptInStatus == 1)
            if (userOptInStatus == 3) {
                Persistence.clearHasOnboardedPush(sharedPreferences)
            } else {
                Persistence.setUserHasOnboarded(sharedPreferences, true)
            }
        }

        val prefs = AppStateManager.getSharedPreferences(context)
        val contentTopics = getContentTopics()
        // Shows the scroller when the stored old topic list lacks any current content topic: old
        // {a,b} and current {a,c} gives true because c is new, while an empty current set always
        // gives false.
        if (!Persistence.getOldTopicList(prefs).containsAll(contentTopics)) {
            Persistence.setShouldShowHomeScreenScroller(prefs, true)
        } else {
            Persistence.setShouldShowHomeScreenScroller(prefs, false)
        }

        // forceUpdate runs on every Android version when push is possible, while enabling push and
        // creating channels happen only on O and up, where notification channels exist.
        if (doesAppSupportPush() && doesDeviceSupportPush()) {
            pushManager.forceUpdate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushManager.setPushEnabled(true)
                addNotificationChannels(context, hasWxPush)
            }
        }
        sharedPreferences.edit().remove(Persistence.USER_PUSH_OPTED_IN).apply()
    }

    fun getNotificationObservable(): Observable<PushMessage> {
        return notificationBus.asObservable()
    }

    fun onNewAlert(message: PushMessage) {
        notificationBus.send(message)
    }

    /**
     * The tester override wins when present; otherwise support means a token was fetched. Example:
     * override absent and no token gives false, while an override of true gives true even without
     * a token.
     */
    fun doesDeviceSupportPush(): Boolean = doesDeviceSupportPush.or(fcmPushToken.isPresent)

    fun doesAppSupportPush(): Boolean = isAppPushEnabled

    /**
     * Includes every subscription the topic manager knows, followed or not, whose channel has a
     * content URI; the HashSet drops repeated ids.
     */
    fun getContentTopics(): Set<String> {
        val topicList = HashSet<String>()
        val allSubscriptions = pushManager.topicManager.getAllSubscriptions()
        allSubscriptions
            .filter { it.channel.contentUri() != null }
            .forEach { topicList.add(it.channel.id) }
        return topicList
    }

    /**
     * No cap on the result; -1 disables the limit in the private overload.
     */
    fun getTopicList(filterOutSubscribed: Boolean): List<PushTopicData>? {
        return getTopicList(filterOutSubscribed, -1)
    }

    /**
     * Returns null rather than an empty list when push is unsupported, which lets
     * canCustomizeTopics treat both as nothing to customize.
     */
    private fun getTopicList(filterOutSubscribed: Boolean, limit: Int): List<PushTopicData>? {
        if (!(doesDeviceSupportPush() && doesAppSupportPush())) {
            return null
        }

        val alerts = ArrayList<PushTopicData>()
        val contentTopics = TopicChannels.fromContent(AppStateManager.getAppData().content)
        val allSubscriptions = pushManager.topicManager.getAllSubscriptions()
        for (sub in allSubscriptions) {
            // && binds tighter than ||, so a channel is skipped when it is followed and followed
            // ones are being filtered out, or when it is absent from the current content topics
            // whatever the flag.
            if (filterOutSubscribed && sub.isSubscribed || !contentTopics.contains(sub.channel)) {
                continue
            }
            alerts.add(PushTopicData.newInstance(sub.channel))
            // With limit 2 the loop stops right after the second kept channel; with -1 it runs
            // through all subscriptions.
            if (limit > -1 && alerts.size >= limit) {
                break
            }
        }
        return alerts.immutableCopy()
    }

    /**
     * Clears the alerts shown in the notification shade, which the launcher counts on the app's
     * badge.
     */
    fun resetBadgeCounter(context: Context) = NotificationManagerCompat.from(context).cancelAll()

    /**
     * The user's choice whether alerts of the followed channels notify, kept with the push
     * settings (nothing reads it yet).
     */
    fun setNotificationsEnabled(context: Context, enabled: Boolean) =
        AppStateManager.getSharedPreferences(context).edit().putBoolean(SETTING_NOTIFICATIONS, enabled).apply()

    /**
     * The user's choice whether channels new to the app are followed as they come, kept with the
     * push settings (nothing reads it yet).
     */
    fun setAutoAddChannelsEnabled(context: Context, enabled: Boolean) =
        AppStateManager.getSharedPreferences(context).edit().putBoolean(SETTING_AUTO_ADD_CHANNELS, enabled).apply()

    /**
     * Unlike getTopicList, lists every weather subscription with no push-support check and no
     * subscribed filter, and never returns null.
     */
    fun getWeatherChannelList(): List<PushTopicData> {
        val allSubscriptions = pushManager.weatherManager.getAllSubscriptions()
        return allSubscriptions.asSequence()
            .map { sub -> PushTopicData.newInstance(sub.channel) }
            .toList()
    }

    companion object {
        @JvmField
        val TAG: String = PushModule::class.java.simpleName

        @JvmField
        val NOTIFICATION_PUSH_BUS: String = TAG + ".NOTIFICATION_PUSH_BUS"

        /**
         * Keys carry the class name as prefix, keeping them apart from other entries in the shared
         * preferences.
         */
        private val SETTING_NOTIFICATIONS = "$TAG.SETTING_NOTIFICATIONS"
        private val SETTING_AUTO_ADD_CHANNELS = "$TAG.SETTING_AUTO_ADD_CHANNELS"

        @JvmStatic
        fun create(context: Context, realAppId: String, network: OkNetwork, settings: SettingRetriever, warden: ContentWarden): Observable<PushModule> {
            val sharedPreferences: SharedPreferences = AppStateManager.getSharedPreferences(context)

            val overridePushSupportKey = context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT)
            val overriddenSupport = sharedPreferences.getString(overridePushSupportKey, null)

            val doesDeviceSupportPush: Optional<Boolean>
            // An empty value, the device option or an unknown value all leave the decision to
            // token presence; only the enabled and disabled options force a result.
            doesDeviceSupportPush = if (overriddenSupport.isNullOrEmpty()) {
                Optional.absent<Boolean>()
            } else if (context.getString(R.string.tester_push_support_device) == overriddenSupport) {
                Optional.absent<Boolean>()
            } else if (context.getString(R.string.tester_push_support_enabled) == overriddenSupport) {
                Optional.of(true)
            } else if (context.getString(R.string.tester_push_support_disabled) == overriddenSupport) {
                Optional.of(false)
            } else {
                Optional.absent<Boolean>()
            }

            // True when any subcategory of any category from the warden is of PUSH type.
            val isAppPushEnabled = FluentIterable.from(warden.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)))
            val contentId = AppStateManager.getAppId()

            val setting = settings.getSetting("CHANNEL_CONFIG")
            val wxConfig: ChannelConfigData? = (OkUtil.gson().fromJson(setting, ChannelConfigData.MAP_TYPE) as Map<String, ChannelConfigData?>)["wx"]
            // isPushEnabled may be null, and comparing with true turns null into false.
            val hasWxPush = wxConfig != null && true == wxConfig.isPushEnabled()

            // The warden serves here as the SettingRetriever and later, in
            // createPushManagerObservable, as the ContentRetriever.
            val weatherDiscovery: ChannelIdLookup<WeatherContentChannel> = createWeatherDiscovery(network, warden)

            // A failed token fetch is logged and turned into an absent token, so the stream still
            // yields a module backed by the no-op service. publish shares the single token
            // emission between the service choice and the zip, so the token is fetched once and
            // each module gets the same token its service was built with.
            return PushUtils.getToken(context)
                .map<Optional<String>> { Optional.of(it) }
                .doOnError { e -> Timber.w(e, "Unable to get push token") }
                .onErrorReturn { Optional.absent() }
                .toObservable()
                .publish { tokenObservable ->
                    tokenObservable.map { tokenOpt -> createPushService(context, realAppId, contentId, network, tokenOpt, settings) }
                        .flatMap { pushService -> createPushManagerObservable(context, contentId, pushService, network, settings, warden, weatherDiscovery) }
                        .zipWith(tokenObservable, { pushManager, tokenOpt ->
                            PushModule(context, pushManager, tokenOpt, isAppPushEnabled, hasWxPush, doesDeviceSupportPush)
                        })
                }
        }

        @JvmStatic
        private fun createPushService(context: Context, appId: String, contentId: String, network: OkNetwork, tokenOpt: Optional<String>, settings: SettingRetriever): PushService {
            // Example: a token plus appId equal to contentId builds the real service; a missing
            // token, or an appId other than the stored one, returns NO_OP.
            if (!tokenOpt.isPresent || appId != contentId) {
                Timber.d("Using No-Op push service, token:${tokenOpt.isPresent} isAppReal:${appId == contentId}")
                return PushService.NO_OP
            }

            val token = tokenOpt.get()
            val uuid = AppStateManager.getUUID(context)
            Timber.d("Building PushService with: appId:$appId, uuid:$uuid, token:$token")
            // Throws when the PUSH_DOMAIN setting is missing; inside create's map this surfaces as
            // an error on the returned observable, not as a module without push.
            val domain = settings.getSettingForKey("PUSH_DOMAIN")
                .orNull() ?: throw IllegalStateException("Unable to find push domain")
            val vpd = AppVpd("v5.12.19", Build.DEVICE, Build.VERSION.SDK_INT.toString(), Build.VERSION.RELEASE)
            return PushService.Impl(network, domain, appId, token, uuid, vpd)
        }

        @JvmStatic
        private fun createWeatherDiscovery(network: OkNetwork, settings: SettingRetriever): WeatherChannelDiscovery {
            val setting = settings.getSettingForKey("CHANNEL_CONFIG")
                .orNull() ?: throw IllegalStateException("Unable to find channel config for app")
            val channelConfigs = OkUtil.gson().fromJson(setting, ChannelConfigData.MAP_TYPE)
                    as Map<String, ChannelConfigData?>
            val wxConfig = channelConfigs["wx"]
                ?: throw IllegalStateException("Unable to find WX Channel config")
            return WeatherChannelDiscovery(network, wxConfig.getDiscoverHost(), wxConfig.getIdLookupHost())
        }

        @JvmStatic
        private fun createPushManagerObservable(context: Context, contentAppId: String, pushService: PushService, network: OkNetwork, settings: SettingRetriever, content: ContentRetriever, weather: ChannelIdLookup<WeatherContentChannel>): Observable<PushManager> {
            val jsonFactory = ChannelRepos(contentAppId)
            val store = jsonFactory.stateRepo(context)
            val topicStore = jsonFactory.topicRepo(context)
            val topicUserStore = jsonFactory.userTopicRepo(context)
            val allTopics = TopicChannels.fromContent(content)
            val weatherStore = jsonFactory.weatherRepo(context)
            val topicConfig = TopicManagerBuilder.Config(topicStore, topicUserStore, allTopics, TopicOrderingService.Impl.from(network, settings))
            val weatherConfig = ChannelManagerBuilder.Config(weatherStore, weather)

            // The builder's single result becomes a one-item observable, which create's flatMap
            // passes on to be zipped with the token.
            return PushManagerBuilder.create(store, pushService, topicConfig, weatherConfig)
                    .toObservable()
        }

        @JvmStatic
        fun canCustomizeTopics(pushModule: PushModule): Boolean {
            return !(!pushModule.doesAppSupportPush() || pushModule.getTopicList(false).isNullOrEmpty())
        }

        @JvmStatic
        fun canCustomizeWeather(weatherModule: WeatherModule): Boolean {
            return weatherModule.isWeatherAlertsEnabled
        }

        @JvmStatic
        fun canCustomizeAlerts(pushModule: PushModule, weatherModule: WeatherModule): Boolean {
            // Device support is required even when weather alerts alone would allow customizing.
            return (canCustomizeTopics(pushModule) || canCustomizeWeather(weatherModule)) && pushModule.doesDeviceSupportPush()
        }

        @JvmStatic
        fun channelIsSubscribable(pushModule: PushModule, channelId: String?): Boolean {
            val topicManager = pushModule.pushManager.topicManager
            // Checks short-circuit in order, so a null id returns false before the topic manager
            // is asked; the channel must be tracked and its subscription must carry a channel.
            return pushModule.doesAppSupportPush() &&
                    pushModule.doesDeviceSupportPush() &&
                    channelId != null &&
                    topicManager.isTrackingChannel(channelId) &&
                    topicManager.getSubscription(channelId)?.channel != null
        }

        @JvmStatic
        fun addNotificationChannels(context: Context, hasWxPush: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Timber.v("starting to add channels and force enabling push")
                val notificationMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Default vibration pattern: Wait 0 ms, vibrate 500 ms, wait 200 ms, vibrate 500 ms
                val defaultVibrationPattern = longArrayOf(0, 500, 200, 500)

                val soundUri: Uri
                if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                    // Builds an android.resource URI from the package name and the raw resource id
                    // of the custom sound.
                    soundUri = Uri.parse(
                        String.format("android.resource://%s/%s",
                            context.packageName,
                            R.raw.custom_push))
                } else {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }

                val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()

                val sharedPreferences = AppStateManager.getSharedPreferences(context)
                val level: Int
                // Opt-in status 2 silences the channel entirely. Otherwise sound on (the default)
                // or vibrate off gives default importance, and only sound off with vibrate on
                // lowers it. Example: sound false and vibrate true gives IMPORTANCE_LOW.
                if (Persistence.getUserOptInStatus(sharedPreferences) == 2) {
                    level = NotificationManager.IMPORTANCE_NONE
                } else if (sharedPreferences.getBoolean(PushUtils.SETTING_SOUND, true) ||
                    !sharedPreferences.getBoolean(PushUtils.SETTING_VIBRATE, true)) {
                    level = NotificationManager.IMPORTANCE_DEFAULT
                } else {
                    level = NotificationManager.IMPORTANCE_LOW
                }

                val channel =
                    NotificationChannel(context.getString(R.string.alert_notification_channel_id),
                        context.getString(R.string.alert_notification_channel_name), level)
                channel.setSound(soundUri, audioAttributes)
                channel.vibrationPattern = defaultVibrationPattern
                // Android does not replace the sound or vibration of a channel whose id already
                // exists, so a repeat call with changed preferences leaves those as first created.
                notificationMgr.createNotificationChannel(channel)

                // The weather channel is created only when the wx channel config turns push on.
                if (hasWxPush) {
                    val wxChannel =
                        NotificationChannel(context.getString(R.string.wx_notification_channel_id),
                            context.getString(R.string.wx_notification_channel_name), level)
                    wxChannel.setSound(soundUri, audioAttributes)
                    wxChannel.vibrationPattern = defaultVibrationPattern
                    notificationMgr.createNotificationChannel(wxChannel)
                    Timber.v("added wxChannel as well.")
                }

                Timber.v("finished adding channels.")
            }
        }
    }
}
