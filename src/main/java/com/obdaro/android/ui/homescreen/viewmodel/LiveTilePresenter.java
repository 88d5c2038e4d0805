/*
 * Presents a live tile alert and shows it only within its display window, checked against the
 * current time. onLiveTileAlert sorts each answer into three cases. Expired alerts remove the
 * item. Alerts that start later are delayed through DelayInteractor while a prepare is pending,
 * and otherwise remove the item. Current alerts are stored and shown. prepare, attachView and
 * every refresh event send a new request, and each first cancels any running delay. The
 * PrepListener is completed once, when an alert is shown. Dismissing is not supported.
 */
package com.obdaro.android.ui.homescreen.viewmodel;

import com.obdaro.android.domain.DelayInteractor;
import com.obdaro.android.domain.LiveTileAlertInteractor;
import com.obdaro.android.ui.homescreen.model.AppAlertView;
import com.obdaro.android.ui.homescreen.model.LiveTileStreamData;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class LiveTilePresenter implements AlertPresenter, Preparable,
		LiveTileAlertInteractor.AlertReceiver, DelayInteractor.Receiver<LiveTileAlert> {

	/**
	 * canCreate accepts every item, and each presenter gets its own alert and delay interactors.
	 */
	public static class Factory implements
			StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, AlertPresenter> {
		private final AppAlertService service;
		private final Observable<String> refreshObservable;

		public Factory(AppAlertService alertService,
				Observable<String> refreshObservable) {
			this.service = alertService;
			this.refreshObservable = refreshObservable;
		}

		@Override
		public LiveTilePresenter createPresenter(
				LiveTileStreamData streamData) {
			return new LiveTilePresenter(streamData, refreshObservable,
					new LiveTileAlertInteractor.Impl(service), new DelayInteractor.Impl<LiveTileAlert>());
		}

		@Override
		public boolean canCreate(LiveTileStreamData streamData) {
			return true;
		}
	}

	private LiveTileStreamData streamData;
	private WeakReference<AppAlertView> viewRef = new WeakReference<AppAlertView>(
			null);
	private final Observable<String> refreshObservable;
	private final LiveTileAlertInteractor alertInteractor;
	private final DelayInteractor<LiveTileAlert> delayInteractor;
	private Subscription refreshSubscription;
	/**
	 * Set only when prepare finds no alert it can show, and cleared once an alert is shown. While
	 * it is set, an alert that starts in the future is delayed instead of removing the item.
	 */
	private Preparable.PrepListener prepListener;

	public LiveTilePresenter(LiveTileStreamData streamData,
					  Observable<String> refreshObservable,
					  LiveTileAlertInteractor alertInteractor,
					  DelayInteractor<LiveTileAlert> delayInteractor) {
		this.streamData = streamData;
		this.refreshObservable = refreshObservable;
		this.alertInteractor = alertInteractor;
		this.delayInteractor = delayInteractor;
	}

	@Override
	public void launchAlert() {
		LiveTileAlert alert = streamData.getAlert();
		// A missing alert or a missing target URI leaves nothing to launch.
		MlnUri targetUri = alert != null ? alert.getTargetUri() : null;
		AppAlertView view = viewRef.get();
		if (targetUri != null && view != null) {
			view.launchUri(targetUri);
		}
	}

	@Override
	public void dismissAlert() {
		// Every call throws, so callers must not offer dismissal for live tiles.
		throw new IllegalStateException("Live Tile Alerts aren't dismissible");
	}

	@Override
	public void prepare(Preparable.PrepListener prepListener) {
		LiveTileAlert alert = streamData.getAlert();
		// A cached alert that is outside its window is dropped here. showAlert only updates the
		// view if one is attached, and the listener is completed either way.
		if (alert != null && AppAlerts.shouldShowAlert(alert, ZonedDateTime.now())) {
			showAlert(alert);
			prepListener.onPrepComplete();
		} else {
			streamData.setAlert(null);
			this.prepListener = prepListener;
			prepListener.onPrepBackgrounded();
		}
		// A request goes out in both cases, so a cached alert can still be updated or removed.
		requestAlertUpdate();
	}

	@Override
	public void cancelPrepare() {
		alertInteractor.cancelRequest();
		delayInteractor.cancel();
	}

	@Override
	public void attachView(AppAlertView view) {
		// Attaching again without a detach first runs detach. That drops the old subscription and
		// cancels any pending delay or request before new ones begin.
		if (viewRef.get() != null || refreshSubscription != null) {
			detach();
		}
		viewRef = new WeakReference<AppAlertView>(view);
		LiveTileAlert alert = streamData.getAlert();
		if (alert != null && AppAlerts.shouldShowAlert(alert, ZonedDateTime.now())) {
			showAlert(alert);
		} else {
			requestAlertUpdate();
		}
		// There is no retry here: an error is logged, and the subscription then receives no more
		// events, so refreshes stop until the next attach.
		refreshSubscription = refreshObservable.subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                requestAlertUpdate();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "Refresh subscription in live tile alert failed");
            }
        });
	}

	@Override
	public void detach() {
		viewRef = new WeakReference<AppAlertView>(null);
		if (refreshSubscription != null) {
			refreshSubscription.unsubscribe();
			// Nulled so that attachView's check and a repeated detach both see that no
			// subscription is active.
			refreshSubscription = null;
		}
		delayInteractor.cancel();
		alertInteractor.cancelRequest();
	}

	@Override
	public Class<AppAlertView> getViewType() {
		return AppAlertView.class;
	}

	@Override
	public void onDelayComplete(LiveTileAlert alert) {
		streamData.setAlert(alert);
		// Checked again because the window may have closed while the delay ran.
		if (AppAlerts.shouldShowAlert(alert, ZonedDateTime.now())) {
			Timber.d("showing delayed alert and telling the prepListener we are ready");
			showAlert(alert);
			completePrepListener();
		} else {
			Timber.d("tile alert shouldn't be show after delay alert = %s , now = %s",
					alert.getStartDisplay().get(), ZonedDateTime.now());
			clearAlert();
		}
	}

	@Override
	public void onLiveTileAlert(LiveTileAlert alert) {
		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime startTime = alert.getStartDisplay().orNull();
		ZonedDateTime endTime = alert.getEndDisplay().orNull();
		// An end time equal to now already counts as expired, because isAfter is false.
		if (endTime != null && !endTime.isAfter(now)) {
			Timber.d("Clearing expired live tile alert");
			clearAlert();
		} else if (startTime != null && startTime.isAfter(now)) {
			// only wait for a future alert while a prepare is still pending
			if (prepListener != null) {
				// The item holds no alert while waiting; onDelayComplete stores it.
				streamData.setAlert(null);
				// getSeconds truncates, so one second is added to land at or after the start.
				// Example: now 12:00:00.4, start 12:00:30.0 gives 29.6 s, getSeconds returns 29,
				// and the delay of 30 s ends at 12:00:30.4.
				Duration delayTime = Duration.between(now, startTime);
				delayInteractor.startDelay(this, alert, delayTime.getSeconds() + 1L,
						TimeUnit.SECONDS);
				Timber.d("Delaying live tile alert that starts in %d seconds", delayTime.getSeconds());
			} else {
				Timber.d("Clearing existing alert because the new alert hasn't started yet");
				clearAlert();
			}
		} else {
			Timber.d("Showing live alert");
			// A start time that is missing, or not after now, means the alert is current.
			streamData.setAlert(alert);
			showAlert(alert);
			completePrepListener();
		}
	}

	@Override
	public void onNoAlertFound() {
		clearAlert();
	}

	private void showAlert(LiveTileAlert alert) {
		AppAlertView view = viewRef.get();
		if (view != null) {
			view.setAlertTitle(alert.getTitle());
			view.setBackground(alert.getBackgroundImageUri().orNull());
			// Live tiles carry no severity. The icon comes from the alert's URI when present,
			// otherwise the default icon is used.
			view.setSeverity(null);
			Optional<String> iconUri = alert.getIconUri();
			if (iconUri.isPresent()) {
				view.setIcon(iconUri.get());
			} else {
				view.setIcon(AppAlertView.Icon.DEFAULT);
			}
		}
	}

	private void requestAlertUpdate() {
		// Cancelling first means an older delayed alert is not applied after the new answer.
		delayInteractor.cancel();
		alertInteractor.requestLiveTileAlert(this);
	}

	private void clearAlert() {
		streamData.setAlert(null);
		// Removes the tile for expired, not-yet-started and missing alerts alike.
		streamData.removeSelf();
	}

	private void completePrepListener() {
		// Nulled after the call so the listener is completed only once.
		if (prepListener != null) {
			prepListener.onPrepComplete();
			prepListener = null;
		}
	}
}
