/*
 * Drives a content alert row in a stream. The stream item may already hold an alert; otherwise the
 * presenter asks its ContentAlertInteractor for alerts on the item's content URI and receives the
 * answer through onAlerts or onNoAlertsVisible. prepare reports to the stream's PrepListener at
 * once when an alert is cached, or later when onAlerts stores one. Attaching binds any cached
 * alert to the view and subscribes to a refresh stream that requests alerts again; detach cancels
 * the pending request and that subscription. Dismissing, launching, an expired alert or a no-alert
 * answer removes the item, at most once.
 */
package com.obdaro.android.ui.homescreen.viewmodel;

import android.content.SharedPreferences;

import com.obdaro.android.domain.ContentAlertInteractor;
import com.obdaro.android.ui.homescreen.model.AppAlertView;
import com.obdaro.android.ui.homescreen.model.ContentAlertStreamData;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class ContentAlertPresenter implements AlertPresenter, Preparable,
		ContentAlertInteractor.Receiver {

	/**
	 * canCreate accepts every item, and each presenter gets its own interactor built from the
	 * shared service and preferences.
	 */
	public static class Factory implements
			StreamAdapter.PresenterFactory<ContentAlertStreamData, AppAlertView, AlertPresenter> {
		private final ContentAlertService alertService;
		private final Observable<String> refreshObservable;
		private final SharedPreferences prefs;

		public Factory(ContentAlertService alertService,
				Observable<String> refreshObservable, SharedPreferences prefs) {
			this.alertService = alertService;
			this.refreshObservable = refreshObservable;
			this.prefs = prefs;
		}

		@Override
		public ContentAlertPresenter createPresenter(
				ContentAlertStreamData streamData) {
			return new ContentAlertPresenter(streamData, refreshObservable,
					new ContentAlertInteractor.Impl(alertService, prefs));
		}

		@Override
		public boolean canCreate(ContentAlertStreamData streamData) {
			return true;
		}
	}

	private WeakReference<AppAlertView> viewRef = new WeakReference<AppAlertView>(
			null);
	private Preparable.PrepListener prepCompleteListener = null;
	/**
	 * Guards dismissAlert so removeSelf runs at most once, even if launch, dismiss and a no-alert
	 * answer all reach it.
	 */
	private boolean removed = false;
	private final ContentAlertStreamData streamData;
	private final Observable<String> refreshObservable;
	private final ContentAlertInteractor alertInteractor;
	/**
	 * Stays null until the first attach.
	 */
	private Subscription refreshSubscription;

	public ContentAlertPresenter(ContentAlertStreamData streamData,
			Observable<String> refreshObservable,
			ContentAlertInteractor alertInteractor) {
		this.streamData = streamData;
		this.refreshObservable = refreshObservable;
		this.alertInteractor = alertInteractor;
	}

	@Override
	public void dismissAlert() {
		if (!removed) {
			// The cached alert is cleared first, so a later prepare or attach on this item finds
			// none.
			streamData.setAlert(null);
			streamData.removeSelf();
			removed = true;
		}
	}

	@Override
	public void launchAlert() {
		ContentAlert alert = streamData.getAlert();
		AppAlertView view = viewRef.get();
		// The click action needs both an alert and a reachable view; marking access and dismissing
		// below happen either way.
		if (alert != null && view != null) {
			view.launchClickAction(alert.getClickAction());
		}
		if (streamData.getContentUri() != null) {
			alertInteractor.markAlertAccessed(streamData.getContentUri());
		}
		// Every launch dismisses, so the row is removed after a single tap.
		dismissAlert();
	}

	@Override
	public Class<AppAlertView> getViewType() {
		return AppAlertView.class;
	}

	@Override
	public void detach() {
		viewRef = new WeakReference<AppAlertView>(null);
		// Also cancels any alert request still pending from attach, prepare or a refresh event.
		alertInteractor.cancelRequest();
		if (refreshSubscription != null) {
			refreshSubscription.unsubscribe();
		}
	}

	@Override
	public void attachView(AppAlertView view) {
		viewRef = new WeakReference<AppAlertView>(view);
		ContentAlert alert = streamData.getAlert();
		if (alert != null) {
			// With a cached alert no request is sent here; only a later refresh event asks again.
			showAlert(view, alert);
		} else {
			requestAlerts();
		}
		// retry() resubscribes after an error so refreshes keep coming. A second attach without
		// detach unsubscribes the earlier subscription before replacing it.
		if (refreshSubscription != null) {
			refreshSubscription.unsubscribe();
		}
		refreshSubscription = refreshObservable.retry().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                requestAlerts();
            }
        });
	}

	@Override
	public void prepare(Preparable.PrepListener prepCompleteListener) {
		// A cached alert makes the item ready immediately. Otherwise the listener is kept and told
		// the work moved to the background, and onAlerts completes it later.
		if (streamData.getAlert() != null) {
			prepCompleteListener.onPrepComplete();
		} else {
			this.prepCompleteListener = prepCompleteListener;
			prepCompleteListener.onPrepBackgrounded();
		}
		// A request goes out in both cases, so a cached alert can be replaced by newer data. With
		// no content URI nothing is sent, and a backgrounded listener is not completed by this
		// presenter.
		requestAlerts();
	}

	@Override
	public void cancelPrepare() {
		// With the listener dropped, a later onAlerts still stores and shows the alert but reports
		// no completion.
		prepCompleteListener = null;
        alertInteractor.cancelRequest();
	}

	@Override
	public void onAlerts(List<ContentAlert> alerts) {
		// Only the first alert is used. The list must hold at least one, since get(0) throws on an
		// empty list.
		final ContentAlert alert = alerts.get(0);
		Optional<ZonedDateTime> endAlertDisplay = alert.getEndAlertDisplay();
		// An end time already in the past counts as no alert and removes the item; with no end
		// time the alert is kept. Example: end 10:00, now 10:05, so the row is dismissed.
		if (endAlertDisplay.isPresent() && endAlertDisplay.get().isBefore(ZonedDateTime.now())) {
			onNoAlertsVisible();
		} else {
			streamData.setAlert(alert);
			if (prepCompleteListener != null) {
				prepCompleteListener.onPrepComplete();
				// Cleared after use, so the listener is completed only once.
				prepCompleteListener = null;
			}
			AppAlertView view = viewRef.get();
			if (view != null) {
				showAlert(view, alert);
			}
		}
	}

	@Override
	public void onNoAlertsVisible() {
		dismissAlert();
	}

	private void requestAlerts() {
		// Without a content URI no request is made and neither callback fires.
		if (streamData.getContentUri() != null) {
			alertInteractor.requestAlerts(streamData.getContentUri(), this);
		}
	}

	private void showAlert(AppAlertView view, ContentAlert alert) {
		AppAlertView.Severity severity;
		AppAlertView.Icon icon;
		// Only weather alerts take their severity from the alert style; any other type is shown as
		// news with HIGH severity.
		if (Article.Type.WEATHER.equals(alert.getType())) {
			icon = AppAlertView.Icon.WEATHER;
			severity = parseSeverity(alert.getStyle());
	    } else { // news
			icon = AppAlertView.Icon.NEWS;
			severity = AppAlertView.Severity.HIGH;
	    }

		view.setAlertTitle(alert.getTitle());
		// When the alert has no background image, null is passed to the view.
		view.setBackground(alert.getBackgroundImageUri().orNull());
		view.setSeverity(severity);
		view.setIcon(icon);
	}

    /**
     * Maps NORMAL to LOW, IMPORTANT to MEDIUM and WARNING to HIGH. Any other style throws, and the
     * exception leaves showAlert through attachView or onAlerts; a null style makes the switch
     * throw NullPointerException.
     */
    private AppAlertView.Severity parseSeverity(Article.Style style) {
        switch (style) {
            case NORMAL:
                return AppAlertView.Severity.LOW;
            case IMPORTANT:
                return AppAlertView.Severity.MEDIUM;
            case WARNING:
                return AppAlertView.Severity.HIGH;
            default:
                throw new IllegalArgumentException("Unknown Article Style " + style);
        }
    }
}
