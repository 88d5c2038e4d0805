/*
 * Declares a list presenter for alert rows shown in an AppAlertView, adding dismiss and launch
 * actions.
 */
package com.obdaro.android.ui.homescreen.viewmodel;

import com.obdaro.android.ui.homescreen.model.AppAlertView;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;

public interface AlertPresenter extends ListPresenter<AppAlertView> {

    void dismissAlert();

    void launchAlert();
}
