/*
 * Creates the PushManager once both of its channel managers have been built, and passes the state
 * store and push service through to it.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import rx.Single;
import rx.schedulers.Schedulers;

public final class PushManagerBuilder {

    private PushManagerBuilder() {
    }

    /**
     * Builds the topic and weather managers (which may ask the network) on the io scheduler.
     */
    public static Single<PushManager> create(JsonRepo<PushManager.State> store, PushService pushService,
                                             TopicManagerBuilder.Config topicConfig,
                                             ChannelManagerBuilder.Config<WeatherContentChannel> weatherConfig) {
        // zip waits for both builds, and if either fails, the returned Single fails and no
        // PushManager is made. subscribeOn moves only the subscription to the io scheduler: the
        // builders themselves, including their reads of the stored choices, run on the caller's
        // thread.
        return Single.zip(TopicManagerBuilder.build(topicConfig), ChannelManagerBuilder.build(weatherConfig),
                        (topics, weather) -> new PushManager(store, pushService, topics, weather))
                .subscribeOn(Schedulers.io());
    }
}
