/*
 * Hosts a WebView that loads a URL from the subclass after filling placeholders in it with the
 * device id, location or postal code, temperature units and session id. onCreateView configures
 * the view, attaches a chrome helper and a web client that reports page loads and page signals
 * back to this fragment, and computes the target URL. The URL is loaded in onResume whenever the
 * view is not already showing it. The WebView is paused and resumed with the fragment and
 * destroyed with its view, after which the lifecycle methods skip it. Navigation and open signals
 * from the page start activities through the hosting context.
 */
package com.obdaro.android.ui.category.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.utils.CustomWebViewHelper;
import com.obdaro.android.ui.utils.web.DefaultChromeClient;
import com.obdaro.android.ui.utils.web.FirstPageFinishWebClient;
import com.obdaro.android.ui.utils.web.MLNSignalExtension;
import com.obdaro.mlndata.network.ModifiableURL;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.newssynergy.farm.R;

import timber.log.Timber;

public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment implements FirstPageFinishWebClient.FirstPageCallback, SignalReceiver {

	/**
	 * Set in onCreateView and cleared in onDestroyView.
	 */
	private WebView mWebView = null;
	private CustomWebViewHelper mChromeClient;
	/**
	 * The URL with placeholders filled, computed once per view creation and compared with the
	 * WebView's current URL on each resume.
	 */
	private String mTargetUrl = null;


	/**
	 * Needs mWebView already assigned. URLs ending in gif, jpg or png get a fixed background color
	 * on the WebView. Built-in zoom controls are enabled whether or not a target was given, and a
	 * null target returns null.
	 */
	private String convertToTargetUrl(final Context activity, final String target) {
		String finalTarget = null;
		if (target != null) {
			final MLNSession session = MLNSession.getExistingInstance(activity);
			final String tempURL = getUrlWithReplacements(AppStateManager.INSTANCE.getSharedPreferences(activity), target, session.getSessionId());
			if (tempURL.endsWith("gif") || tempURL.endsWith("jpg") || tempURL.endsWith("png")) {
				mWebView.setBackgroundColor(-1447447);
			}
			finalTarget = tempURL;
		}

		mWebView.getSettings().setBuiltInZoomControls(true);
		return finalTarget;
	}

	/**
	 * Rebuilds the URL through ModifiableURL with placeholder values replaced; a URL it cannot
	 * parse is returned unchanged, with no replacement at all. For example, with device location
	 * off and no override postal code, _LATITUDE_ and _LONGITUDE_ become -999 and _POSTAL_CODE_
	 * becomes _DEFAULT_POSTAL_CODE_.
	 */
	private String getUrlWithReplacements(final SharedPreferences sharedPreferences, final String url, final String sessionId) {
		final ModifiableURL result = ModifiableURL.parse(url);
		if (result == null) {
			return url;
		}
		if (Persistence.shouldUseDeviceLocation(sharedPreferences)) {
			final Location device = AppStateManager.INSTANCE.getDetectedLocation();
			result.replaceFirstMatchingValue("_LATITUDE_", Double.toString(device.getLatitude()));
			result.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(device.getLongitude()));
		} else {
			final Optional<String> postalCode = Persistence.getOverridePostalCode(sharedPreferences);
			if (postalCode.isPresent()) {
				result.replaceFirstMatchingValue("_POSTAL_CODE_", postalCode.get() );
			} else {
				result.replaceFirstMatchingValue("_LATITUDE_", "-999");
				result.replaceFirstMatchingValue("_LONGITUDE_", "-999");
				result.replaceFirstMatchingValue("_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
			}
		}

		// The units value becomes us when the weather module's unit is IMPERIAL, and metric for
		// any other unit.
		result.replaceFirstMatchingValue("units",
				ModuleManager.weatherModule.getState().getTemperatureUnit().equals(WeatherService.Units.IMPERIAL)
						? "us" : "metric");

		// The _RUN_ID_ placeholder is left in place when there is no session id.
		if (sessionId != null) {
			result.replaceFirstMatchingValue(
					"_RUN_ID_",
					sessionId
			);
		}
		return result.toString();
	}

	protected abstract String getTargetUrl();

    /**
     * Returns a DefaultChromeClient that calls back into the context when the context implements
     * its support callback, and one with a null callback otherwise; both paths log at error level.
     */
    protected WebChromeClient getWebChromeClient(final Context context) {
        if (context instanceof DefaultChromeClient.WebChromeDefaultSupportCallback) {
            Timber.e("ACTIVITY IS SUPPORT CALBACK THING");
            return new DefaultChromeClient((DefaultChromeClient.WebChromeDefaultSupportCallback)context);
        }
        Timber.e("ACTIVITY IS NOT SUPPORT CALBACK THING");
        return new DefaultChromeClient(null);
    }

	@Override
	public void onHeightChangeSignal(float height) {

	}

	@Override
	public void onResume() {
		super.onResume();
        // The first resume after onCreateView is where the page is loaded: the WebView's URL is
        // still null then, so it differs from mTargetUrl. Later resumes reload only if the page
        // has navigated away from the target.
        if (mWebView != null) {
            mWebView.onResume();
            final String currentUrl = mWebView.getUrl();
            if (mTargetUrl != null && !Objects.equal(currentUrl, mTargetUrl)) {
                mWebView.loadUrl(mTargetUrl);
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView with the fragment stops its page activity while the fragment is not
		// resumed.
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// Without a parent container no view is created, and mWebView stays unset.
		if (container == null) return null;
		final View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);
		final LinearLayout root = (LinearLayout) rootView.findViewById(R.id.web_view_fragment_container);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
		final Context context = container.getContext();

		// JavaScript and window settings are applied before onWebViewCreated, so a subclass
		// override sees them and can change them.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		onWebViewCreated(mWebView);

		// The helper serves as the chrome client and also receives results in onActivityResult.
		mChromeClient = new CustomWebViewHelper(root, this, mWebView);

		mWebView.setWebChromeClient(mChromeClient);
		// The web client reports page loads through onPageLoaded, and through MLNSignalExtension
		// it passes page signals to the SignalReceiver methods of this fragment.
		final FirstPageFinishWebClient webClient = new FirstPageFinishWebClient(this);
		webClient.addExtension(new MLNSignalExtension(this));
		mWebView.setWebViewClient(webClient);

		final DeviceInfo deviceInfo = new DeviceInfo(context);
		final String deviceUUID = deviceInfo.getDeviceUUID();
		// The device UUID is substituted before the other placeholders; the result is loaded in
		// onResume, not here.
		final String urlWithDeviceInfo = getTargetUrl().replace(
				"_DEVICE_UUID_", deviceUUID);
		mTargetUrl = convertToTargetUrl(context, urlWithDeviceInfo);
		Timber.d("Using URL: %s", mTargetUrl);

		return rootView;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Timber.d("WebView: receiving activity result");
		// Forwards results to the helper created in onCreateView.
		mChromeClient.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		// Destroying and nulling the WebView here makes onResume, onPause and
		// onConfigurationChanged skip it until a new view is created.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mWebView != null) {
			// Zoom is disabled in landscape and enabled in any other orientation.
			mWebView.getSettings().setSupportZoom(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Hook for subclasses. The default setup acts on the mWebView field, which onCreateView
	 * assigns before calling it, rather than on the parameter. The cache mode LOAD_NO_CACHE makes
	 * each load go to the network.
	 */
	protected void onWebViewCreated(final WebView webView) {


		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDisplayZoomControls(false);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Taking focus on touch down or up lets the WebView receive keyboard input, and returning
		// false leaves the touch to the WebView's own handling.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	@Override
	public void onReadySignal() {

	}

	@Override
	public void onPageLoaded(final WebView webview, final String url) {
		final MLNSession session = MLNSession.getExistingInstance(webview.getContext());
		session.recordEvent(session.getEventFactory().createWebPageViewedEvent(url));
	}



	@Override
	public void onNavigationSignal(final NavigationSignal navigationSignal) {
		// Signals that arrive while the fragment is detached are dropped, since there is no
		// context to start the activity from.
		final Context context = getContext();
		if (context != null) {
			final Intent intent = navigationSignal.getIntent(context);
			context.startActivity(intent);
		}
	}

	@Override
	public void onOpenSignal(final OpenSignal openSignal) {
		// The intent is built with null for the three remaining arguments and is handled only when
		// the signal produces one.
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			final Optional<Intent> intentOptional = openSignal.getIntent(activity, null, null, null);
			if (intentOptional.isPresent()) {
				openSignal.handleIntent(activity, intentOptional.get());
			}
		}
	}

	@Override
	public void onAppEventSignal(final AppEventSignal appEventSignal) {

	}


	@Override
    public void onSaveInstanceState(final Bundle outState) {
        // Adds a placeholder entry; super then adds the category and subcategory ids.
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }
}
