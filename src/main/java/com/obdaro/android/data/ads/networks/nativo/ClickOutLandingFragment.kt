/*
 * Shows a Nativo click-out ad's sponsored article in a full-screen WebView. newInstance stores the
 * ad's raw JSON in the fragment arguments, onCreate rebuilds the ad data from it, and onCreateView
 * builds the WebView and loads the article URL. Pause, resume and destroy are forwarded to that
 * WebView, which is lateinit, so they depend on onCreateView having run first.
 */
package com.obdaro.android.data.ads.networks.nativo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import net.nativo.sdk.ntvcore.NtvAdData
import org.json.JSONObject

class ClickOutLandingFragment : Fragment() {
    private lateinit var adData: NtvAdData
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the fragment without arguments or without this key, as happens when newInstance
        // is bypassed, throws here.
        val adDataJson = arguments?.getString(EXTRA_AD_DATA)
            ?: throw IllegalStateException("Unable to create Nativo clickout landing page without valid ad data")
        // This must be set before onCreateView, which reads the sponsored article URL from it.
        adData = NtvAdData.initWithAdContent(JSONObject(adDataJson))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebView(inflater.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        view.webViewClient = WebClient()

        // The WebView is configured with a "webview" cache directory taken from CacheUtils.
        view.articleConfig(CacheUtils.getInternalCacheDir(view.context, "webview"))

        view.loadUrl(adData.sponsoredArticleURL)
        webView = view
        return view
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The destroyed WebView is only replaced when onCreateView builds a new one.
        webView.destroy()
    }

    companion object {
        /**
         * The canonical class name prefix keeps this key distinct from other argument keys.
         */
        private val EXTRA_AD_DATA = ClickOutLandingFragment::class.java.canonicalName + "_EXTRA_AD_DATA"

        @JvmStatic
        fun newInstance(adData: NtvAdData): ClickOutLandingFragment {
            val frag = ClickOutLandingFragment()
            val args = Bundle()
            args.putString(EXTRA_AD_DATA, adData.rawContent.toString())
            frag.arguments = args
            return frag
        }
    }

    /**
     * Both the request-based and the older string-based overloads are overridden so that link
     * handling stays the same across platform versions.
     */
    class WebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false // allow this webview to load links
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false // allow this webview to load links
        }
    }
}
