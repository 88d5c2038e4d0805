/*
 * Shows a subcategory page in a web view whose address travels in the fragment arguments:
 * newInstance writes it, and getTargetUrl reads it back for the base class. Creating the fragment
 * switches ads off on an AdEnabledActivity. The chrome client comes from the activity when it
 * implements Host, and from the base class otherwise.
 */
package com.obdaro.android.ui.category.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;

import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.application.AdEnabledActivity;
import com.obdaro.android.ui.utils.web.DefaultChromeClient;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;

public class WebViewFragment extends SubcategoryBaseWebViewFragment {


  private static final String URL_KEY = "url";

  /**
   * Adds the address to the base subcategory arguments under URL_KEY. Arguments survive fragment
   * recreation, so getTargetUrl still finds the address afterwards.
   */
  public static WebViewFragment newInstance(MlnUri uri, String targetUrl) {
    WebViewFragment frag = new WebViewFragment();
    Bundle args = SubcategoryBaseFragment.createArguments(uri);
    args.putString(URL_KEY, targetUrl);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    if (getActivity() instanceof AdEnabledActivity) {
      ((AdEnabledActivity) getActivity()).setAdsEnabled(false);
    }
  }

  @Override
  protected String getTargetUrl() {
    return getArguments().getString(URL_KEY);
  }

  @Override protected SubcategoryType getSubcatType() {
    return SubcategoryType.WEB_VIEW;
  }

  @Override
  protected WebChromeClient getWebChromeClient(Context context) {
    WebChromeClient client;
    FragmentActivity activity = getActivity();
    if (activity instanceof Host) {
      client = ((Host) activity).getChromeClient();
    } else {
      client = super.getWebChromeClient(context);
    }
    return client;
  }

  public interface Host {
    DefaultChromeClient getChromeClient();
  }
}
