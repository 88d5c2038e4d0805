/*
 * Fetches a single live tile alert from AppAlertService and passes it to an AlertReceiver on the
 * main thread. Impl holds one request subscription. It replaces that subscription on each
 * requestLiveTileAlert and clears it on cancelRequest. Every error ends in onNoAlertFound.
 */
package com.obdaro.android.domain;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface LiveTileAlertInteractor {

    interface AlertReceiver {
        void onLiveTileAlert(final LiveTileAlert alert);
        void onNoAlertFound();
    }

    void requestLiveTileAlert(final AlertReceiver receiver);

    void cancelRequest();

    class Impl implements LiveTileAlertInteractor, KeyedSingleSubscriber.Receiver<AlertReceiver, LiveTileAlert> {

        private final AppAlertService alertService;

        private Subscription request;

        public Impl(AppAlertService alertService) {
            this.alertService = alertService;
        }

        @Override
        public void requestLiveTileAlert(AlertReceiver receiver) {
            if (request != null) {
                request.unsubscribe();
            }
            // toSingle turns an empty stream into NoSuchElementException and more than one alert
            // into an error. Both cases reach onError and become onNoAlertFound.
            request = alertService.getLiveTileAlert()
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancelRequest() {
            if (request != null) {
                request.unsubscribe();
                request = null;
            }
        }

        @Override
        public void onSuccess(AlertReceiver receiver, LiveTileAlert liveTileAlert) {
            receiver.onLiveTileAlert(liveTileAlert);
        }

        @Override
        public void onError(AlertReceiver receiver, Throwable error) {
            // Only the message is logged, at info level and without the stack trace, since a
            // missing alert is treated as an ordinary outcome.
            Timber.i("Request for live tile alert failed with error %s", error.getMessage());
            receiver.onNoAlertFound();
        }
    }
}
