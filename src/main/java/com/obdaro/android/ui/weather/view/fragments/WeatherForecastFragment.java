/*
 * Shows a weather forecast page in a WebView and reacts to signals the page sends. onCreateView
 * sets up the WebView with a client whose signal extension forwards signals to this fragment.
 * onActivityCreated builds the presenter from the weather module and applies the optional channel
 * id from the arguments. The presenter is attached in onResume and detached in onPause, alongside
 * the WebView's own resume and pause. displayForecastForUrl loads a page only when it differs from
 * the current one and records a page-viewed event; open and navigation signals start activities,
 * and the other signals are ignored.
 */
package com.obdaro.android.ui.weather.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment;
import com.obdaro.android.ui.utils.web.ExtensibleWebClient;
import com.obdaro.android.ui.utils.web.MLNSignalExtension;
import com.obdaro.android.ui.weather.viewmodel.WeatherForecastPresenter;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.newssynergy.farm.R;

public class WeatherForecastFragment extends SubcategoryBaseFragment implements WeatherForecastPresenter.View, SignalReceiver {
    private static final String TAG = "WeatherForecastFragment";

    /**
     * This key is missing from the arguments when newInstance receives an empty Optional.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";

    private WeatherForecastPresenter mPresenter;
    private WebView mWebView;

    public WeatherForecastFragment() {
    }

    public static WeatherForecastFragment newInstance(Optional<String> channelId) {
        WeatherForecastFragment fragment = new WeatherForecastFragment();
        Bundle args = new Bundle();
        // When the key is left unset, getString returns null and onActivityCreated skips
        // setChannelId.
        if (channelId.isPresent())
            args.putString(ARG_CHANNEL_ID, channelId.get());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_weather_forecast, container, false);

        mWebView = (WebView) fragView.findViewById(R.id.forecast_webview);

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        ExtensibleWebClient webClient = new ExtensibleWebClient();
        // The extension receives this fragment as its SignalReceiver, so signals from the page
        // arrive in the on*Signal methods below.
        webClient.addExtension(new MLNSignalExtension(this));
        mWebView.setWebViewClient(webClient);

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String channelId = getArguments().getString(ARG_CHANNEL_ID);

        WeatherModule weatherModule = ModuleManager.weatherModule;
        // Built here rather than in onCreateView so the arguments and module state are read once
        // the activity exists.
        mPresenter = new WeatherForecastPresenter(weatherModule.getState(), weatherModule.getService());

        // Null and empty ids are both treated as absent, which leaves the presenter's own channel
        // choice in place.
        if (!Strings.isNullOrEmpty(channelId))
            mPresenter.setChannelId(channelId);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // Attached after the WebView resumes, so a forecast pushed on attach targets a resumed
        // view.
        mPresenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mWebView.onPause();
        mPresenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guarded because onDestroy can run without onCreateView having created the WebView.
        if (mWebView != null)
            mWebView.destroy();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEATHER;
    }

    @Override
    public void displayForecastForUrl(String forecastUrl) {
        // Objects.equal tolerates a null original URL on the first load. Asking for the same URL
        // again neither reloads the page nor records a second event.
        if (!Objects.equal(mWebView.getOriginalUrl(), forecastUrl)) {
            mWebView.loadUrl(forecastUrl);

            final FragmentActivity activity = getActivity();
            // A detached fragment has no activity, and in that case the event is not recorded.
            if (activity != null) {
                final MLNSession session = MLNSession.getExistingInstance(activity);
                session.recordEvent(session.getEventFactory().createWebPageViewedEvent(forecastUrl));
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReadySignal() {
        // ready signals are ignored
    }

    @Override
    public void onOpenSignal(OpenSignal openSignal) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // When no intent is produced for the signal, nothing happens.
            Optional<Intent> intent = openSignal.getIntent(activity, null, null, null);
            if (intent.isPresent())
                openSignal.handleIntent(activity, intent.get());
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal navigationSignal) {
        final Context ctx = getContext();
        // With no attached context, the navigation is dropped.
        if (ctx != null)
            ctx.startActivity(navigationSignal.getIntent(ctx));
    }

    @Override
    public void onAppEventSignal(AppEventSignal appEventSignal) {
        // don't support App Event signals
    }

    @Override
    public void onHeightChangeSignal(float height) {
        // do nothing
    }
}
