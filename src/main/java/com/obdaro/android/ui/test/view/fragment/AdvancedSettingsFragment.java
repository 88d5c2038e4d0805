/*
 * Builds a tester settings screen from an XML preference resource and wires click handlers that
 * reset stored prompt, tutorial, last-access and network-cache state. A proxy switch and its host
 * and port fields share one change listener that stores values itself and then re-checks them
 * through updateProxySettings, which also runs once at setup. The fragment listens to its shared
 * preferences from onCreatePreferences until onDestroy, so the settings-source summary follows
 * changes. Static helpers let other code read the tester flags, the paywall override and an ad
 * rotation delay override without an instance of the fragment.
 */
package com.obdaro.android.ui.test.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.newssynergy.farm.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import timber.log.Timber;

public class AdvancedSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AdvancedSettingsFragment";
    public static final String PREFS_TESTER_SETTINGS_OVERRIDE = TAG + ".OVERRIDE_SETTINGS_SOURCE";
    public static final String PREFS_TESTER_DISABLE_ADS = TAG + ".DISABLE_ADS";
    public static final String PREFS_TESTER_DISABLE_AD_ROTATION = ".DISABLE_AD_ROTATION";
    public static final String PREFS_TESTER_OVERRIDE_PAYWALL = TAG + ".PREFS_TESTER_OVERRIDE_PAYWALL";

    /**
     * Stored by name under PREFS_TESTER_OVERRIDE_PAYWALL; getPaywallOverride upper-cases the
     * stored text before parsing, so "debug" also maps to DEBUG.
     */
    public enum PaywallOverride {
        AUTO, OFF, DEBUG
    }

    public AdvancedSettingsFragment() {
    }

    /**
     * The key comes from a string resource rather than a constant here; an absent value reads as
     * false.
     */
    public static boolean shouldOverrideSessionTimeout(Context context) {
        return AppStateManager.INSTANCE.getSharedPreferences(context).getBoolean(context.getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT), false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // These two calls must come before addPreferencesFromResource so every preference in the
        // XML reads and writes this named private file, the same one the listener below is
        // registered on.
        getPreferenceManager().setSharedPreferencesName("MobileLocalNews.shared-preferences");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.tester_preferences);

        // Registered here and unregistered in onDestroy. Only changes to
        // PREFS_TESTER_SETTINGS_OVERRIDE are acted on.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Works on the preferences returned by AppStateManager rather than the manager's own;
        // returning true marks the click as handled.
        findPreference(getString(R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Persistence.clearContentLastAccessed(AppStateManager.INSTANCE.getSharedPreferences(getActivity()));
                Toast.makeText(getActivity(), "Cleared last access time for all subcategories", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Clears the stored flags for the weather prompt, push onboarding and the CCPA notice in
        // one go, through the preferences from AppStateManager.
        findPreference(getString(R.string.PREFS_TESTER_RESET_WELCOME_PROMPTS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(activity);
                Persistence.setUserPromptedForWeather(prefs, false);
                Persistence.clearHasOnboardedPush(prefs);
                Persistence.clearHasShownCcpa(prefs);
                Toast.makeText(activity, "Resetting warm welcome prompts", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Sets both tutorial flags back to true in the preferences from AppStateManager.
        findPreference(getString(R.string.PREFS_TESTER_RESET_TUTORIAL_CARDS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(activity);
                Persistence.setShowLocationTutorial(prefs, true);
                Persistence.setShowWeatherTutorial(prefs, true);
                Toast.makeText(activity, "Resetting tutorial cards.", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        setupNetworkOverrides();

        updateSummaries();
    }

    private void setupNetworkOverrides() {
        // The keys are literal strings that must match the XML; the casts assume a switch and two
        // text fields, and a missing key gives null, which fails at the listener setup below.
        final SwitchPreference enableProxy = (SwitchPreference) findPreference("PREFS_TESTER_ENABLE_PROXY");
        final EditTextPreference proxyHost = (EditTextPreference) findPreference("PREFS_TESTER_PROXY_HOST");
        final EditTextPreference proxyPort = (EditTextPreference) findPreference("PREFS_TESTER_PROXY_PORT");

        // One listener for all three preferences, told apart by key.
        Preference.OnPreferenceChangeListener onProxyChange = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context ctx = preference.getContext();
                if (Objects.equal(preference.getKey(), enableProxy.getKey())) {
                    // The listener stores the value itself, so the toast reflects the new state;
                    // enabling only takes effect after the app restarts.
                    enableProxy.setChecked((Boolean) newValue);
                    if (enableProxy.isChecked()) {
                        Toast.makeText(ctx,
                                "Proxy enabled, Restart App to see network traffic",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    // The text is saved first so updateProxySettings validates the value just
                    // entered, not the old one.
                    editTextPreference.setText((String) newValue);
                    if (!updateProxySettings(enableProxy, proxyHost, proxyPort)) {
                        Toast.makeText(ctx,
                                "Proxy disabled, Hostname must be an ip address",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false stops the framework from applying newValue a second time, since
                // both branches have already stored it.
                return false;
            }
        };

        enableProxy.setOnPreferenceChangeListener(onProxyChange);
        proxyHost.setOnPreferenceChangeListener(onProxyChange);
        proxyPort.setOnPreferenceChangeListener(onProxyChange);

        // Runs once at setup so stored values that are blank or invalid leave the switch unchecked
        // and disabled as soon as the screen opens.
        updateProxySettings(enableProxy, proxyHost, proxyPort);

        findPreference(getString(R.string.PREFS_TESTER_RESET_NETWORK_CACHE)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the application context so the toast does not hold on to the activity.
                Context ctx = preference.getContext().getApplicationContext();
                String message = "Cache cleared";
                try {
                    CacheUtils.clearCacheDir(ctx, "network");
                } catch (IOException e) {
                    Timber.e(e, "Unable to clear network cache directory");
                    message = "Unable to clear cache";
                }
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private boolean updateProxySettings(SwitchPreference enableProxy, EditTextPreference proxyHost, EditTextPreference proxyPort) {
        String host = proxyHost.getText();
        String port = proxyPort.getText();
        // only enable if both host and port are set
        boolean proxyEnabled = !Strings.isNullOrEmpty(host) && !Strings.isNullOrEmpty(port);
        if (proxyEnabled) {
            // A literal IP address is parsed without a lookup. A hostname needs a DNS lookup, and
            // on the main thread that throws NetworkOnMainThreadException. A non-numeric or
            // out-of-range port throws IllegalArgumentException, which also disables the proxy.
            try {
                new InetSocketAddress(host, Integer.parseInt(port));
            } catch (NetworkOnMainThreadException e) {
                // this is probably a hostname, which is not allowed
                proxyEnabled = false;
            } catch (IllegalArgumentException e) {
                proxyEnabled = false;
            }
        }
        // A valid pair leaves the switch as it was; only an invalid pair forces it off.
        if (!proxyEnabled) {
            enableProxy.setChecked(false);
        }

        // The switch can only be toggled while the host and port are valid.
        enableProxy.setEnabled(proxyEnabled);
        // The summaries show the raw text even when it failed validation, and null when nothing is
        // stored.
        proxyHost.setSummary(host);
        proxyPort.setSummary(port);
        return proxyEnabled;
    }

    /**
     * Reads from whatever preferences the caller passes, defaulting to false.
     */
    public static boolean shouldDisableAds(SharedPreferences prefs) {
        return prefs.getBoolean(PREFS_TESTER_DISABLE_ADS, false);
    }

    /**
     * Uses the PREFS_TESTER_DISABLE_AD_ROTATION constant as the key, defaulting to false.
     */
    public static boolean shouldDisableRotation(SharedPreferences prefs) {
        return prefs.getBoolean(PREFS_TESTER_DISABLE_AD_ROTATION, false);
    }

    public static PaywallOverride getPaywallOverride(SharedPreferences prefs) {
        // With nothing stored it returns AUTO; stored text that is not an enum name after
        // upper-casing makes valueOf throw IllegalArgumentException.
        return PaywallOverride.valueOf(prefs.getString(PREFS_TESTER_OVERRIDE_PAYWALL, PaywallOverride.AUTO.name()).toUpperCase(Locale.US));
    }

    /**
     * Returns -1 when the flag keyed by the string resource is set, and null meaning no override
     * otherwise, which is why the result is a boxed Integer.
     */
    public static Integer getOverrideDelay(Context context) {
        String disabledKey = context.getString(R.string.PREFS_TESTER_DISABLE_AD_ROTATION);
        SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(context);
        if (prefs.getBoolean(disabledKey, false)) {
            return -1;
        }
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every other key is ignored; only the settings-source summary depends on a stored value.
        if (key.equals(PREFS_TESTER_SETTINGS_OVERRIDE)) {
            updateSummaries();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreatePreferences so the preferences no longer call
        // back into a destroyed fragment.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void updateSummaries() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Shows "Using host: none" while no source override is stored.
        Preference overrideSource = findPreference(PREFS_TESTER_SETTINGS_OVERRIDE);
        overrideSource.setSummary("Using host: " + prefs.getString(PREFS_TESTER_SETTINGS_OVERRIDE, "none"));
    }
}
