/*
 * Looks up content alerts for a URI and tracks when each alert target was last viewed.
 * markAlertAccessed stores the current clock time for the URI's target subcategory in
 * SharedPreferences. requestAlerts reads that time back, together with the last push-open time,
 * and passes it to alertService.getAlerts. The resulting list reaches the receiver on the main
 * thread. Impl holds one subscription at a time and replaces it on each request. Empty results,
 * errors and URIs with no alert target all end in onNoAlertsVisible.
 */
package com.obdaro.android.domain;

import android.content.SharedPreferences;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.List;
import java.util.NoSuchElementException;

import org.threeten.bp.ZonedDateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface ContentAlertInteractor {

    interface Receiver {
        void onAlerts(final List<ContentAlert> alerts);
        void onNoAlertsVisible();
    }

    void markAlertAccessed(final MlnUri uri);

    void requestAlerts(final MlnUri uri, final Receiver receiver);

    void cancelRequest();

    class Impl implements ContentAlertInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<ContentAlert>> {

        private final ContentAlertService alertService;
        private final SharedPreferences prefs;

        private Subscription subscription = null;

        public Impl(ContentAlertService alertService, SharedPreferences prefs) {
            this.alertService = alertService;
            this.prefs = prefs;
        }

        @Override
        public void markAlertAccessed(MlnUri uri) {
            // A URI without an alert target is ignored, and nothing is recorded.
            final Optional<Subcategory> potentialTarget = alertService.getAlertTarget(uri);
            if (potentialTarget.isPresent()) {
                final String subcatId = potentialTarget.get().getId();
                // The timestamp comes from AppStateManager's shared clock and is stored per
                // subcategory id.
                Persistence.setContentLastAccessed(prefs, subcatId, AppStateManager.INSTANCE.getClock().instant());
            }
        }

        @Override
        public void requestAlerts(MlnUri uri, Receiver receiver) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
            final Optional<Subcategory> potentialTarget = alertService.getAlertTarget(uri);
            if (potentialTarget.isPresent()) {
                final String subcatId = potentialTarget.get().getId();
                // The later of the two times wins: a last access at 1,000 ms and a last push open
                // at 5,000 ms give lastAccessed = 5,000.
                final long lastAccessed = Math.max(
                    Persistence.getContentLastAccessed(prefs, subcatId).toEpochMilli(),
                    Persistence.getLastPushOpened(prefs).toEpochMilli()
                );
                subscription = alertService.getAlerts(uri, ZonedDateTime.now(), lastAccessed)
                    .toList()
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
            } else {
                // No request is made in this case. The receiver is told synchronously, and any
                // previous subscription has already been unsubscribed above.
                receiver.onNoAlertsVisible();
            }
        }

        @Override
        public void cancelRequest() {
            if (subscription != null) {
                subscription.unsubscribe();
                // Nulling the field lets a later requestAlerts skip a second unsubscribe.
                subscription = null;
            }
        }

        @Override
        public void onSuccess(Receiver receiver, List<ContentAlert> alerts) {
            // An empty list is reported the same way as no target, not as onAlerts with nothing in
            // it.
            if(alerts.isEmpty())
                receiver.onNoAlertsVisible();
            else
                receiver.onAlerts(alerts);
        }

        @Override
        public void onError(Receiver receiver, Throwable throwable) {
            // A NoSuchElementException is not logged, while other errors are logged as warnings
            // first. Either way the receiver gets onNoAlertsVisible.
            if(!(throwable instanceof NoSuchElementException)){
                Timber.w(throwable, "Failed when attempting to get alerts for receiver %s", receiver);
            }
            receiver.onNoAlertsVisible();
        }
    }
}
