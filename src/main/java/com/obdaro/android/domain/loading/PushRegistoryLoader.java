/*
 * Builds a deferred loading step that restores push channel subscriptions at startup. create wraps
 * the loader in Observable.defer, so call runs on each subscription rather than when the loader is
 * created. call reads the shared PushModule from ModuleManager. Only if the device and the app
 * both support push and an FCM token exists does it pass the push-enabled flag back to its setter,
 * resubscribe the weather and topic channels marked subscribed, remove weather channels saved for
 * deferred unregistration, and clear that saved list. Either way it emits one LoadingResult naming
 * the path taken.
 */
package com.obdaro.android.domain.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.di.PushModule;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class PushRegistoryLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = "PushRegistoryLoader";

    private final WeakReference<Context> wAppContext;
    private final SettingRetriever settings;
    private final SharedPreferences prefs;


    public static Observable<LoadingResult> create(Context context, SharedPreferences prefs, SettingRetriever settings) {
        return Observable.defer(new PushRegistoryLoader(context.getApplicationContext(), prefs, settings));
    }

    private PushRegistoryLoader(Context context, SharedPreferences prefs, SettingRetriever settings) {
        this.wAppContext = new WeakReference<>(context);
        this.prefs = prefs;
        this.settings = settings;
    }

    @Override
    public Observable<LoadingResult> call() {
        // The clock is read inside call, so the reported time covers only the work done after
        // subscription.
        final long startMS = ElapsedTime.INSTANCE.getTime();
        Timber.d("Starting push registry loading at %s", startMS);

        final PushModule pushModule = ModuleManager.pushModule;
        final ChannelManager<TopicChannel> topicManager = pushModule.getPushManager().topicManager;
        final ChannelManager.Mutable<WeatherContentChannel> weatherManager = pushModule.getPushManager().weatherManager;

        LoadingResult result = null;
        Optional<String> oFcmPushToken = pushModule.getFcmPushToken();
        if (pushModule.doesDeviceSupportPush() && pushModule.doesAppSupportPush() && oFcmPushToken.isPresent()) {
            final String pushToken = oFcmPushToken.get();
            // The current push-enabled value is passed back unchanged to setPushEnabled, so
            // whatever that setter does runs again at startup.
            pushModule.getPushManager().setPushEnabled(pushModule.getPushManager().isPushEnabled());
            registerChannels(topicManager, weatherManager);
            // Deferred removals run after the channels are re-registered. The saved list is
            // cleared only after every id has been handled, so if a removal throws, the list stays
            // for the next run, and Observable.defer delivers the exception as an error.
            cleanupDeferredChannelRemoval(weatherManager, pushToken, Persistence.getDeferredUnregisterRequests(prefs));
            Persistence.clearDeferredUnregisterRequests(prefs);
            result = new LoadingResult(TAG + " started background push registration", startMS);
        } else {
            result = new LoadingResult(TAG + " skipping push registration", startMS);
        }
        return Observable.just(result);
    }

    private void registerChannels(ChannelManager<TopicChannel> topicManager, ChannelManager<WeatherContentChannel> weatherManager) {
        // Only subscriptions already marked subscribed are touched, and each is passed back to
        // setSubscribed with true. Unsubscribed channels are left alone. Weather channels are
        // handled before topic channels.
        for (ChannelManager.UserSubscription<WeatherContentChannel> usubc : weatherManager.getAllSubscriptions()) {
            if (usubc.isSubscribed) {
                final String channelId = usubc.channel.getId();
                Timber.i("%s: Subscribing to weather channel:%s", TAG, channelId);
                weatherManager.setSubscribed(usubc.channel.getId(), true);
            }
        }

        for (ChannelManager.UserSubscription<TopicChannel> usubc : topicManager.getAllSubscriptions()) {
            if (usubc.isSubscribed) {
                final String channelId = usubc.channel.getId();
                final String channelName = usubc.channel.getName();
                Timber.i("%s: Subscribing to topic channel:%s:(%s)", TAG, channelId, channelName);
                topicManager.setSubscribed(usubc.channel.getId(), true);
            }
        }
    }


    private void cleanupDeferredChannelRemoval(
            ChannelManager.Mutable<WeatherContentChannel> weatherManager,
            String pushToken,
            Iterable<String> deferredUnregisterIds) {

        for (String channelId : deferredUnregisterIds) {
            // Ids that the weather manager is not tracking are skipped, so only tracked channels
            // get a removeChannel call.
            if (weatherManager.isTrackingChannel(channelId)) {
                Timber.i("%s: Removing channel:%s on deferral", TAG, channelId);
                weatherManager.removeChannel(channelId);
            }
        }
    }
}
