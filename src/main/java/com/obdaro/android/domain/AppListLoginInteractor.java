/*
 * Fetches the app list for a username and password and reports it to a Receiver on the Android
 * main thread. Impl keeps at most one request. Each requestApps unsubscribes the previous one
 * before subscribing anew, and isRequesting and cancelRequest both inspect that same subscription.
 * Results come back through KeyedSingleSubscriber, which hands over the receiver given at
 * subscribe time, so onSuccess and onError know whom to call.
 */
package com.obdaro.android.domain;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.applist.AppList;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public interface AppListLoginInteractor {

    interface Receiver {
        void onLoginSuccess(final List<AppDescription> apps);
        void onLoginFailed();
    }

    void requestApps(final String username, final String password, final Receiver receiver);

    boolean isRequesting();

    void cancelRequest();

    class Impl implements AppListLoginInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<AppDescription>> {

        private final OkNetwork network;
        private Subscription subscription;

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override
        public void requestApps(final String username, final String password, final Receiver receiver) {
            if (subscription != null) {
                subscription.unsubscribe();
            }

            // The app stream is gathered into one list and made a Single, so the receiver gets the
            // whole list in one onLoginSuccess call.
            subscription = AppList.getApps(network, username, password)
                .toList()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public boolean isRequesting() {
            // cancelRequest leaves the field set, so after a cancel this reads false through
            // isUnsubscribed rather than through the null check.
            return subscription != null && !subscription.isUnsubscribed();
        }

        @Override
        public void cancelRequest() {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }

        @Override
        public void onSuccess(Receiver receiver, List<AppDescription> descriptions) {
            receiver.onLoginSuccess(descriptions);
        }

        @Override
        public void onError(Receiver receiver, Throwable throwable) {
            // Every error becomes onLoginFailed; the Throwable is neither forwarded nor logged.
            receiver.onLoginFailed();
        }
    }
}
