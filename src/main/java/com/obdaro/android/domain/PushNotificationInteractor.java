/*
 * Delivers push messages from an RxJava observable to one Receiver on the Android main thread.
 * Impl keeps at most one Subscription: monitorAlerts drops any earlier one before subscribing
 * again, and endMonitoring unsubscribes it. KeyedObserver.create pairs this Impl with the given
 * receiver, so stream events reach the keyed onNext, onError and onCompleted methods below with
 * that receiver passed in. Only onNext forwards data; the other two just log.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.push.data.PushMessage;
import com.obdaro.android.tools.rx.KeyedObserver;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface PushNotificationInteractor {

    interface Receiver {
        void onNewPush(PushMessage pushMsg);
    }

    void monitorAlerts(Receiver receiver);

    void endMonitoring();

    class Impl implements PushNotificationInteractor,
            KeyedObserver.Receiver<Receiver, PushMessage> {
        private final Observable<PushMessage> pushMessageObservable;
        private Subscription subscription;

        public Impl(Observable<PushMessage> pushMessageObservable) {
            this.pushMessageObservable = pushMessageObservable;
        }

        @Override
        public void monitorAlerts(final Receiver receiver) {
            // Clean up any existing subscription, if we have one.
            if (subscription != null) {
                // Unsubscribing first stops an earlier receiver from still getting pushes once a
                // new receiver takes over.
                subscription.unsubscribe();
            }

            // Subscribe to any push message updates.
            subscription = pushMessageObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedObserver.create(this, receiver));
        }

        @Override
        public void endMonitoring() {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }

        @Override
        public void onCompleted(final Receiver receiver) {
            Timber.i("Push bus completed which I didn't think should happen");
        }

        @Override
        public void onError(final Receiver receiver, final Throwable e) {
            // The receiver is not told about the error, and by the RxJava contract this
            // subscription gets no further messages after onError.
            Timber.e(e, "hit error when monitoring for new push messages");
        }

        @Override
        public void onNext(final Receiver receiver, final PushMessage alert) {
            receiver.onNewPush(alert);
        }
    }
}
