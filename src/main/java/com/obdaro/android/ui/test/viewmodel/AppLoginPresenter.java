/*
 * Drives a login-then-pick-app flow for a passive View through four integer states: needing
 * credentials, authenticating, needing an app selected, and starting an app. requestApps sends
 * credentials to the interactor, and its onLoginSuccess or onLoginFailed callback updates the app
 * list and the state. setApp then starts the target app, asks for a selection or requests again.
 * Each state change is pushed through syncViewState, which sets all panels at once, and the view
 * is held weakly so attachView and detachView can follow its lifecycle.
 */
package com.obdaro.android.ui.test.viewmodel;

import androidx.annotation.IntDef;

import com.obdaro.android.domain.AppListLoginInteractor;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AppLoginPresenter implements AppListLoginInteractor.Receiver
{
	private final AppListLoginInteractor loginInteractor;
	/**
	 * Empty until a non-empty login result arrives, and cleared again on every new request or
	 * failure.
	 */
	private List<AppDescription> appInfoList;
	private boolean loginFailed;
	/**
	 * Not set in the constructor, so it starts at the int default 0, which is
	 * STATE_NEEDS_CREDENTIALS.
	 */
	private int state;
	private String username;
	private String password;
	private String targetAppId;
	/**
	 * Starts as an empty reference so viewRef.get() returns null until attachView; every update
	 * path checks for that null before syncing.
	 */
	private WeakReference<View> viewRef = new WeakReference<>(null);

	public interface View
	{
		void showLoading();

		void hideLoading();

		void showLoginPrompt(String suggestedUsername, String suggestedPassword, boolean failed);

		void hideLoginPrompt();

		void showAppSelection(List<AppDescription> apps);

		void hideAppSelection();

		void startApp(String loginId);
	}

	private static final int STATE_NEEDS_CREDENTIALS = 0;
	private static final int STATE_AUTHENTICATING = 1;
	private static final int STATE_NEEDS_APP_SELECTED = 2;
	private static final int STATE_STARTING_APP = 3;

	@IntDef({STATE_NEEDS_CREDENTIALS, STATE_AUTHENTICATING, STATE_NEEDS_APP_SELECTED, STATE_STARTING_APP})
	private @interface State
	{
	}

	public AppLoginPresenter(final AppListLoginInteractor pLoginInteractor, final String pTargetAppId)
	{
		appInfoList = Collections.emptyList();
		loginInteractor = pLoginInteractor;
		targetAppId = pTargetAppId;
		loginFailed = false;
		username = null;
		password = null;
	}

	/**
	 * A null or empty username leaves the state unchanged and sends nothing, but the list is still
	 * cleared and the credentials stored.
	 */
	public void requestApps(final String pUsername, final String pPassword)
	{
		appInfoList = Collections.emptyList();
		username = pUsername;
		password = pPassword;
		if(!Strings.isNullOrEmpty(pUsername))
		{
			state = STATE_AUTHENTICATING;
			final View currentView = viewRef.get();
			if(currentView != null)
			{
				syncViewState(currentView);
			}
			loginInteractor.requestApps(pUsername, pPassword, this);
		}
	}

	public void setApp(final String pAppId)
	{
		targetAppId = pAppId;
		// A target found in the list wins; otherwise any loaded list means the user must choose,
		// and only with no list are apps requested again with the stored credentials.
		if(indexOfApp(targetAppId) > -1)
		{
			startApp();
		}
		else if(!appInfoList.isEmpty())
		{
			selectApp();
		}
		else
		{
			requestApps(username, password);
		}
	}

	public void startApp()
	{
		// Throws IllegalStateException unless targetAppId is in appInfoList.
		Preconditions.checkState(indexOfApp(targetAppId) > -1, "Can't start an app use is not authenticated to");
		state = STATE_STARTING_APP;
		final View currentView = viewRef.get();
		if(currentView != null)
		{
			syncViewState(currentView);
		}
	}

	public void attachView(final View pV)
	{
		viewRef = new WeakReference<>(pV);
		// detachView cancels the in-flight request, so a presenter still in STATE_AUTHENTICATING
		// restarts it here unless the interactor reports one already running.
		if((state == STATE_AUTHENTICATING) && !loginInteractor.isRequesting())
		{
			loginInteractor.requestApps(username, password, this);
		}
		syncViewState(pV);
	}

	public void detachView()
	{
		viewRef = new WeakReference<>(null);
		loginInteractor.cancelRequest();
	}

	@Override
	public void onLoginSuccess(List<AppDescription> appDescriptions)
	{
		// An empty app list is handled exactly like a failed login.
		if(appDescriptions.isEmpty())
		{
			onLoginFailed();
		}
		else
		{
			appInfoList = ImmutableList.copyOf(appDescriptions);
			loginFailed = false;
			// Re-checks the stored target against the new list: with target "b" and apps [a, b] it
			// starts b at once, while a null target goes to app selection.
			setApp(targetAppId);
		}
	}

	@Override
	public void onLoginFailed()
	{
		appInfoList = Collections.emptyList();
		loginFailed = true;
		state = STATE_NEEDS_CREDENTIALS;
		final View currentView = viewRef.get();
		if(currentView != null)
		{
			syncViewState(currentView);
		}
	}

	private void selectApp()
	{
		state = STATE_NEEDS_APP_SELECTED;
		final View currentView = viewRef.get();
		if(currentView != null)
		{
			syncViewState(currentView);
		}
	}

	private void syncViewState(final View v)
	{
		// Each case shows one panel and hides the others, so the view's result never depends on
		// its previous state.
		switch(state)
		{
			case STATE_NEEDS_CREDENTIALS:
				v.showLoginPrompt(username, password, loginFailed);
				v.hideLoading();
				v.hideAppSelection();
				break;

			case STATE_AUTHENTICATING:
				v.hideLoginPrompt();
				v.showLoading();
				v.hideAppSelection();
				break;

			case STATE_NEEDS_APP_SELECTED:
				v.hideLoginPrompt();
				v.hideLoading();
				v.showAppSelection(appInfoList);
				break;

			case STATE_STARTING_APP:
				v.hideLoginPrompt();
				v.hideLoading();
				v.hideAppSelection();
				v.startApp(targetAppId);
				break;

			default:
				throw new IllegalStateException("Unsupported state " + state);
		}
	}

	private int indexOfApp(final String pAppId)
	{
		// Linear scan over appInfoList; a null or empty id never matches and yields -1.
		if(!Strings.isNullOrEmpty(pAppId))
		{
			final int appCount = appInfoList.size();
			for(int appIndex = 0; appIndex < appCount; appIndex++)
			{
				final AppDescription app = appInfoList.get(appIndex);
				if(pAppId.equals(app.getId()))
				{
					return appIndex;
				}
			}
		}
		return -1;
	}
}
