/*
 * Requests the daily forecast for a zip code from WeatherService and hands either the result or
 * the error to a Receiver. Impl holds one forecast subscription. Each getForecast unsubscribes the
 * previous one, so an older response cannot reach its receiver. cancel unsubscribes without
 * clearing the field.
 */
package com.obdaro.android.domain;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public interface DailyForecastInteractor {

    interface Receiver {
        void onForecast(final DailyForecastData forecast);
        void onForecastError(final Throwable error);
    }

    void getForecast(final String zipCode, final Receiver receiver);

    void cancel();

    class Impl implements DailyForecastInteractor, KeyedSingleSubscriber.Receiver<Receiver, DailyForecastData> {

        private final WeatherService service;
        private Subscription forecastSubscription;


        public Impl(WeatherService service) {
            this.service = service;
        }

        @Override
        public void getForecast(String zipCode, Receiver receiver) {
            if (forecastSubscription != null) {
                forecastSubscription.unsubscribe();
            }
            // observeOn comes before toSingle here, and callbacks still run on the main thread.
            // toSingle signals an error if the stream emits no item or more than one, and that
            // error goes to onForecastError.
            forecastSubscription = service.getDailyForecast(zipCode).observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            if (forecastSubscription != null) {
                forecastSubscription.unsubscribe();
            }
        }


        @Override
        public void onSuccess(Receiver receiver, DailyForecastData forecast) {
            receiver.onForecast(forecast);
        }

        @Override
        public void onError(Receiver receiver, Throwable error) {
            // The Throwable reaches the receiver unchanged and is not logged here, so the receiver
            // decides how to present it.
            receiver.onForecastError(error);
        }
    }
}
