/*
 * Hosts the paywall sign-in screen. onCreate takes the paywall from the existing MLNSession, loads
 * optional text overrides from app settings, and puts one login fragment into the root view based
 * on the authentication service type. That fragment reaches back through the Host getters, each of
 * which casts the same service to the type it expects. It reports results through
 * onPaywallAuthorization, onPaywallError or onPaywallEntitlementError, and most outcomes record a
 * PaywallEvent both in the session and through analytics. Dialogs appear only while isRunning is
 * true, which onResume sets and onPause clears, so a result that arrives in the background shows
 * nothing.
 */
package com.obdaro.android.ui.paywall.view.activity;

import com.obdaro.android.mln.application.CrossSubscribableActivity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.obdaro.android.data.paywall.model.LoginResources;
import com.obdaro.android.data.paywall.model.PaywallResources;
import com.obdaro.android.domain.analytics.CustomEventDataMapper;
import com.obdaro.android.domain.analytics.TrackEventUseCase;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.paywall.view.fragment.Auth0LoginFragment;
import com.obdaro.android.ui.paywall.view.fragment.BasicAuthLoginFragment;
import com.obdaro.android.ui.paywall.view.fragment.TokenAuthLoginFragment;
import com.obdaro.android.ui.recurly.view.RecurlyAdapterFragment;
import com.obdaro.android.ui.utils.CustomColorManager;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.Auth0AuthenticationService;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.google.common.base.Optional;
import com.newssynergy.farm.R;

import org.threeten.bp.Clock;

import dagger.hilt.android.AndroidEntryPoint;
import timber.log.Timber;

@AndroidEntryPoint(CrossSubscribableActivity.class)
public class PaywallLoginActivity extends Hilt_PaywallLoginActivity
        implements BasicAuthLoginFragment.Host, TokenAuthLoginFragment.Host, Auth0LoginFragment.Host {
    /**
     * Set once in onCreate. Every Host getter and result handler reads it, so they rely on
     * onCreate having passed the null check.
     */
    private Paywall paywall;
    /**
     * True only between onResume and onPause; the dialog methods check it before building any
     * dialog.
     */
    private Boolean isRunning = false;
    /**
     * Stays null when the PAYWALL_TEXT_CONFIG_OBJECT setting is absent, in which case the dialogs
     * fall back to string resources.
     */
    private LoginResources loginResources = null;

    public static Intent newIntent(Context context) {
        return new Intent(context, PaywallLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout or fragment work if the activity is already finishing or the
        // base class reports it as expiring.
        if (isFinishing() || isExpiring()) {
            return;
        }

        setContentView(R.layout.activity_paywall_login);
        CustomColorManager.INSTANCE.tintStatusBar(this, false);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("AgWeb");
            supportActionBar.hide();
        }

        this.paywall = MLNSession.getExistingInstance(this).getPaywall();

        // Fails fast here so that the later service lookups and casts never run against a null
        // paywall.
        if (paywall == null) {
            throw new IllegalStateException("Unable to run PaywallLoginActivity without a paywall to log into");
        }


        // Reads the setting as JSON mapped to PaywallResources; when the setting is absent,
        // loginResources is left null.
        Optional<PaywallResources> settingForKey = AppStateManager.INSTANCE.getAppData().component1().getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources.class));

        if (settingForKey.isPresent()) {
            loginResources = settingForKey.get()
                    .getLoginResources();
        }
        Fragment fragment;
        // The type chosen here must match the getter the fragment later calls, because each getter
        // casts without checking.
        AuthenticationService.ProcessType type = this.paywall.getAuthenticationService().getType();
        switch (type) {
            case BASIC:
                // Basic login is told to use its short mode when the display is shorter than the
                // configured minimum height.
                fragment = BasicAuthLoginFragment.newInstance(isInShortMode());
                break;
            case TOKEN:
                fragment = TokenAuthLoginFragment.newInstance();
                break;
            case AUTH0:
                fragment = Auth0LoginFragment.newInstance();
                break;
            case RECURLY:
                fragment = new RecurlyAdapterFragment();
                break;
            default:
                // Any type not listed aborts creation with an exception.
                throw new IllegalStateException("Unable to support authentication service of type 2130970057");
        }

        // replace removes whatever fragment is already in the root view, so only one login
        // fragment is ever shown there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.paywall_root_view, fragment)
                .commit();

        // Logged as PROMPTED once the fragment transaction has been committed.
        sendPaywallLoginEvent(PaywallEvent.Status.PROMPTED);
    }


    /**
     * Stamps the event with the instant from the shared app clock, records it in the current
     * session, and also sends the mapped status as a tracking event.
     */
    private void sendPaywallLoginEvent(@NonNull final PaywallEvent.Status status) {
        Clock clock = AppStateManager.INSTANCE.getClock();
        PaywallEvent event = new PaywallEvent(clock.instant(), status);
        MLNSession.getExistingInstance(this).recordEvent(event);
        new TrackEventUseCase().invoke(CustomEventDataMapper.INSTANCE.mapPaywallEvent(status));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @NonNull
    @Override
    public BasicAuthenticationService getBasicAuthService() {
        // Valid only when onCreate chose the BASIC fragment; any other service type makes this
        // cast throw ClassCastException.
        return (BasicAuthenticationService) this.paywall.getAuthenticationService();
    }

    @NonNull
    @Override
    public TokenAuthenticationService getTokenAuthService() {
        // Valid only for the TOKEN service type, for the same casting reason.
        return (TokenAuthenticationService) this.paywall.getAuthenticationService();
    }

    @NonNull
    @Override
    public Auth0AuthenticationService getAuthService() {
        // Valid only for the AUTH0 service type, for the same casting reason.
        return (Auth0AuthenticationService) this.paywall.getAuthenticationService();
    }

    @Override
    public void onPaywallAuthorization(PaywallAuthorization authorization) {
        // AUTHORIZED closes the screen with a SUCCESS event. UNAUTHORIZED keeps the screen open
        // with a dialog and records no event. Any other status records a FAILURE event.
        switch (authorization.getStatus()) {
            case AUTHORIZED:
                Timber.i("User successfully authenticated and was authorized to paywall content");
                sendPaywallLoginEvent(PaywallEvent.Status.SUCCESS);
                finish();
                break;
            case UNAUTHORIZED:
                Timber.i("User is not authorized to paywall content");
                displayAuthorizationError();
                break;
            default:
                Timber.w("Authorization returned error %s", authorization.getMessage());
                sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
                // In test builds the message is shown in a dialog, and its OK button finishes the
                // activity. Otherwise a FailSafePaywall is switched to fail-through mode and the
                // screen closes at once.
                if (BuildConfig.TEST_MODE) {
                    displayServiceError(authorization.getMessage());
                } else {
                    if (paywall instanceof FailSafePaywall) {
                        ((FailSafePaywall) paywall).triggerFailThroughMode();
                    }
                    finish();
                }
        }
    }

    @Override
    public void onPaywallError(final Throwable e) {
        Timber.w(e, "Error while attempting to authorize user");
        sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
        // Same test-mode split as the default authorization branch, but without the fail-through
        // switch.
        if (BuildConfig.TEST_MODE) {
            displayServiceError(e.getMessage());
        } else {
            finish();
        }
    }

    @Override
    public void onPaywallEntitlementError(final Auth0LoginFragment fragment) {

        // While paused the error is dropped, so the fragment gets no retry prompt.
        if (!isRunning) {
            return;
        }

        final String titleText;
        final String messageText;

        // Custom text is used only when both title and description are set; if either is missing,
        // both come from resources.
        if (loginResources != null && loginResources.getEntitlementErrorTitle() != null
                && loginResources.getEntitlementErrorDescription() != null) {
            titleText = loginResources.getEntitlementErrorTitle();
            messageText = loginResources.getEntitlementErrorDescription();
        } else {
            titleText = getResources().getString(R.string.paywall_login_dialog_title);
            messageText = getString(R.string.paywall_entitlement_fail);
        }

        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setTitle(titleText)
                .setPositiveButton(R.string.ok, (di, i) -> {
                    di.dismiss();
                    fragment.login();
                })
                .show();
    }

    /**
     * Compares the default display height in pixels with a dimension resource, which getDimension
     * also returns in pixels. For example, a height of 700 against 720 gives true.
     */
    private boolean isInShortMode() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.y < getResources().getDimension(R.dimen.paywall_login_min_screen_height);
    }

    private void displayAuthorizationError() {
        if (isRunning) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String titleText;
            final String messageText;

            // Unlike the entitlement dialog, any non-null loginResources is used here, even if its
            // title or description is null.
            if (loginResources != null) {
                titleText = loginResources.getErrorTitle();
                messageText = loginResources.getErrorDescription();
            } else {
                titleText = getResources().getString(R.string.paywall_login_dialog_title);
                messageText = getString(R.string.paywall_login_fail);
            }

            builder.setMessage(messageText)
                    .setTitle(titleText)
                    .setPositiveButton(R.string.ok, (di, i) -> di.dismiss());

            builder.show();
        }
    }

    private void displayServiceError(final String message) {
        if (isRunning) {
            String displayMessage = getString(R.string.paywall_error_text);
            // A null message leaves only the generic text. Otherwise the message is appended
            // through a formatted resource, after a space.
            if (message != null) {
                displayMessage += " " + getString(R.string.paywall_error_auth_message, message);
            }

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.paywall_error_title)
                    .setCancelable(false)
                    .setMessage(displayMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    })
                    .create();

            dialog.show();
        }
    }

}
