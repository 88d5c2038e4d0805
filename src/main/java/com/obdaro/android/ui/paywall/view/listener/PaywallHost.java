/*
 * Callback contract through which a paywall view reports an authorization result or a thrown
 * error.
 */
package com.obdaro.android.ui.paywall.view.listener;

import com.obdaro.paywall.PaywallAuthorization;

public interface PaywallHost {

    void onPaywallAuthorization(PaywallAuthorization authorization);

    void onPaywallError(Throwable e);
}
