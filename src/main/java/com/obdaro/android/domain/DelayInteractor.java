/*
 * Hands a given value back to a Receiver after a delay, on the main thread. Impl keeps one pending
 * delay. startDelay cancels any earlier one before scheduling, and cancel drops it, so that
 * receiver is not called. Errors are only logged and produce no callback.
 */
package com.obdaro.android.domain;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface DelayInteractor<DATA> {

    interface Receiver<DATA> {
        void onDelayComplete(final DATA data);
    }

    void startDelay(final Receiver<DATA> receiver, final DATA data, final long duration, final TimeUnit unit);

    void cancel();

    class Impl<DATA> implements DelayInteractor<DATA>, KeyedSingleSubscriber.Receiver<Receiver<DATA>, DATA> {

        private Subscription subscription;

        @Override
        public void startDelay(Receiver<DATA> receiver, DATA data, long duration, TimeUnit unit) {
            if (subscription != null) {
                subscription.unsubscribe();
            }

            // just(data) emits exactly one item, so toSingle succeeds. delay waits on RxJava's
            // computation scheduler by default before the value moves to the main thread. For
            // example, startDelay(r, "x", 2, SECONDS) calls r.onDelayComplete("x") about two
            // seconds later.
            subscription = Observable.just(data)
                    .delay(duration, unit)
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }

        @Override
        public void onSuccess(Receiver<DATA> receiver, DATA data) {
            receiver.onDelayComplete(data);
        }

        @Override
        public void onError(Receiver receiver, Throwable error) {
            // The raw Receiver type here still satisfies the interface; the receiver is used only
            // in the log message.
            Timber.w(error, "Error when attempting delay for receiver %s", receiver);
        }
    }
}
