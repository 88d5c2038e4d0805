/*
 * Shows a privacy policy page in a WebView inside CcpaActivity, with a menu action that opens the
 * controls screen. newInstance puts the URL, title and back flag into the arguments. onCreateView
 * configures the WebView and reads those values, throwing if no URL is given. The page loads in
 * onResume, not at creation. The page title and back icon are set on the activity when it is
 * created and again on every resume. The WebView's pause, resume and destroy calls follow the
 * fragment lifecycle, each guarded because the view exists only after onCreateView.
 */
package com.obdaro.android.ui.settings.views.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.newssynergy.farm.R

class CcpaPolicyFragment : Fragment() {
    private var ccpaUrl: String = ""
    private var title: String= ""
    private var canGoBack: Boolean = false

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.web_view_fragment, container, false)
        // Without this call, onCreateOptionsMenu would not run and the controls action would not
        // appear.
        setHasOptionsMenu(true)
        webView = v.findViewById<View>(R.id.webView) as? WebView
            ?: throw IllegalStateException(
                "Unable to find view with id " + v.resources.getResourceEntryName(R.id.webView) + " and type WebView"
            )
        webView.visibility = View.VISIBLE
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val websettings = webView.settings
        websettings.loadWithOverviewMode = true
        websettings.useWideViewPort = true
        websettings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes every load fetch the page from the network.
        websettings.cacheMode = WebSettings.LOAD_NO_CACHE
        websettings.databaseEnabled = true
        websettings.domStorageEnabled = true
        websettings.displayZoomControls = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()
        val args = arguments
        // A missing URL fails right away, while the title and back flag fall back to defaults.
        ccpaUrl = (args?.getString(EXTRA_URL) ?: throw IllegalStateException("Unable to load policy page as url not provided."))
        title = arguments?.getString(EXTRA_TITLE) ?: "PRIVACY POLICY"
        canGoBack = arguments?.getBoolean(EXTRA_GO_BACK) ?: false
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With canGoBack true the icon argument is 0; otherwise the close drawable is passed.
        val closeIcon = if (canGoBack) 0 else R.drawable.ic_close_white
        (activity as? CcpaActivity)?.apply {
            setPageTitle(this@CcpaPolicyFragment.title)
            setBackIcon(closeIcon)
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard covers a resume with no view created; onCreateView either sets webView or
        // throws.
        if (::webView.isInitialized) {
            webView.onResume()
            // Loading only when the URL differs avoids a reload on a plain resume, but reloads the
            // policy when the user has followed a link. For example, if webView.url is a linked
            // page, resuming loads ccpaUrl again.
            if (webView.url != ccpaUrl) {
                webView.loadUrl(ccpaUrl)
            }
        }
        // The title and icon are applied again here, so they return to this fragment's values each
        // time it resumes.
        val closeIcon = if (canGoBack) 0 else R.drawable.ic_close_white
        (activity as? CcpaActivity)?.apply {
            setPageTitle(this@CcpaPolicyFragment.title)
            setBackIcon(closeIcon)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized) {
            webView.onPause()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::webView.isInitialized) {
            // destroy releases the WebView when the view is torn down; onPause has already paused
            // it.
            webView.destroy()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.privacy_policy_menu, menu)
        val item = menu.findItem(R.id.controls)
        val controlsIcon = item?.actionView
        // Clicks on a custom action view do not reach onOptionsItemSelected, so the ImageView gets
        // its own listener that calls launchControls.
        if (controlsIcon is ImageView) {
            controlsIcon.setOnClickListener { launchControls() }
        }
        // Every icon in the inflated menu is tinted with colorOnSurface.
        val tint = ContextCompat.getColor(requireContext(), R.color.colorOnSurface)
        CustomColorManager.colorizeMenu(menu, tint)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id != R.id.controls) {
            return super.onOptionsItemSelected(item)
        }
        // Handles the controls item and then still returns the base class result.
        launchControls()
        return super.onOptionsItemSelected(item)
    }

    private fun launchControls() {
        val a: Activity? = activity
        // Hosts other than CcpaActivity make the controls action do nothing.
        if (a is CcpaActivity) {
            a.launchControls()
        }
    }

    /**
     * Declares the controls callback, but launchControls casts to CcpaActivity rather than to this
     * interface.
     */
    interface Host {
        fun launchControls()
    }

    companion object {
        private const val DEFAULT_PRIVACY_TITLE = "Privacy Policy"
        @JvmStatic
        val TAG: String = CcpaPolicyFragment::class.java.simpleName
        private val EXTRA_URL = TAG + ".EXTRA_URL"
        private val EXTRA_TITLE = TAG + ".EXTRA_TITLE"
        private val EXTRA_GO_BACK = TAG + ".EXTRA_GO_BACK"

        @JvmStatic
        fun newInstance(ccpaConfig: CcpaConfiguration, canGoBack: Boolean, overrideUrl : String?): CcpaPolicyFragment {
            val f = CcpaPolicyFragment()
            val b = Bundle()
            val settings = AppStateManager.getAppData().settings
            b.putString(EXTRA_URL, overrideUrl ?: ccpaConfig.ccpaUrl)
            b.putString(EXTRA_TITLE, settings.getSettingForKey("PP_TITLE").or(DEFAULT_PRIVACY_TITLE))
            b.putBoolean(EXTRA_GO_BACK, canGoBack)
            f.arguments = b
            return f
        }
    }
}
