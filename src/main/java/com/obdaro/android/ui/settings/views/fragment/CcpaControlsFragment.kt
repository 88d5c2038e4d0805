/*
 * Shows the privacy tracking controls as a preference screen, storing them in a named private
 * shared-preferences file. Display text and a tint arrive through the arguments built by
 * newInstance and are copied into fields in onCreatePreferences. That method then inflates the XML
 * and binds the tracking switch and the request entry, throwing if either key is missing. Turning
 * the switch goes through CustomCookieManager, and tapping the request entry calls the hosting
 * CcpaActivity. When the activity is created, the page title is set on it.
 */
package com.obdaro.android.ui.settings.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.utils.CustomCookieManager
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.newssynergy.farm.R

class CcpaControlsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    @ColorInt
    private var tint = 0
    private var pageTitle: String = ""

    private var trackingTitle: String = ""

    private var trackingSummary: String = ""

    private var requestTitle: String = ""

    private var requestSummary: String = ""

    private lateinit var ccpaTrackingSwitch: SwitchPreferenceCompat

    private lateinit var requestPref: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val cManager = preferenceManager
        // The file name and mode must be set before setPreferencesFromResource, so the inflated
        // preferences read and write this file rather than the default one.
        cManager.sharedPreferencesName = "MobileLocalNews.shared-preferences"
        cManager.sharedPreferencesMode = Context.MODE_PRIVATE
        val args = arguments
        // Without arguments, every text field keeps its empty-string initial value; "Privacy
        // Controls" is used only when arguments exist but lack the title key.
        if (args != null) {
            tint = args.getInt(EXTRA_TINT)
            pageTitle = args.getString(EXTRA_PAGE_TITLE) ?: "Privacy Controls"
            trackingTitle = args.getString(EXTRA_TRACKING_TITLE) ?: ""
            trackingSummary = args.getString(EXTRA_TRACKING_SUMMARY) ?: ""
            requestTitle = args.getString(EXTRA_REQUEST_TITLE) ?: ""
            requestSummary = args.getString(EXTRA_REQUEST_SUMMARY) ?: ""
        }
        setPreferencesFromResource(R.xml.preference_ccpa_controls, rootKey)

        // A preference found under the key but of another type also fails the safe cast, and
        // throws the same exception as a missing key.
        ccpaTrackingSwitch = findPreference<Preference>(getString(R.string.PREFS_CCPA_CAN_TRACK)) as? SwitchPreferenceCompat
            ?: throw IllegalStateException(
                "Unable to find preference for " + resources.getResourceEntryName(
                    R.string.PREFS_CCPA_CAN_TRACK
                )
            )
        ccpaTrackingSwitch.title = trackingTitle
        ccpaTrackingSwitch.summary = trackingSummary
        // The Boolean returned by updateCookiesState becomes the listener's result, so the
        // switch's new value is persisted only when it returns true; newValue is a Boolean because
        // a switch preference stores Boolean values.
        ccpaTrackingSwitch.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            CustomCookieManager.updateCookiesState(newValue as Boolean)
        }

        requestPref = findPreference(getString(R.string.PREFS_CCPA_REQUEST))
            ?: throw IllegalStateException(
                "Unable to find preference for " + resources.getResourceEntryName(
                    R.string.PREFS_CCPA_REQUEST
                )
            )
        requestPref.title = requestTitle
        requestPref.summary = requestSummary
        requestPref.onPreferenceClickListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The preference base class builds the list view itself; the non-null assertion makes a
        // null result fail here instead of at setBackgroundColor.
        val v = super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )!!
        v.setBackgroundColor(ContextCompat.getColor(v.context, R.color.background))
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        var a = activity
        if (a != null && a is CcpaActivity) {
            a.setPageTitle(pageTitle)
            // Passes 0 as the icon, unlike the policy screen, which passes a close drawable when
            // it cannot go back.
            a.setBackIcon(0)
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val key = preference.key
        // Only the request entry has an action, and it runs only when the host is a CcpaActivity;
        // other hosts ignore the tap.
        when (key) {
            requestPref.key -> {
                val a = activity
                (a as? CcpaActivity)?.launchRequest()
            }
        }
        // Returning true marks every click on this screen as handled.
        return true
    }

    /**
     * Declares the request callback, but onPreferenceClick casts to CcpaActivity rather than to
     * this interface.
     */
    interface Host {
        fun launchRequest()
    }

    companion object {
        @JvmStatic
        val TAG: String = CcpaControlsFragment::class.java.simpleName
        /**
         * Each key is prefixed with the class simple name, so these entries cannot collide with
         * argument keys defined elsewhere under the same suffix.
         */
        private val EXTRA_PAGE_TITLE = TAG + ".EXTRA_PAGE_TITLE"
        private val EXTRA_TRACKING_TITLE = TAG + ".EXTRA_TRACKING_TITLE"
        private val EXTRA_TRACKING_SUMMARY = TAG + ".EXTRA_TRACKING_SUMMARY"
        private val EXTRA_REQUEST_TITLE = TAG + ".EXTRA_REQUEST_TITLE"
        private val EXTRA_REQUEST_SUMMARY = TAG + ".EXTRA_REQUEST_SUMMARY"
        private val EXTRA_TINT = TAG + ".EXTRA_TINT"

        /**
         * Copies the configured texts and the tint into the arguments bundle, which the fragment
         * reads back in onCreatePreferences.
         */
        @JvmStatic
        fun newInstance(
            ccpaConfig: CcpaConfiguration,
            @ColorInt invertTint: Int
        ): CcpaControlsFragment {
            val f = CcpaControlsFragment()
            val b = Bundle()
            b.putString(EXTRA_PAGE_TITLE, ccpaConfig.settingsText.controlSettingText)
            b.putString(EXTRA_TRACKING_TITLE, ccpaConfig.controlsText.trackingTitle)
            b.putString(EXTRA_TRACKING_SUMMARY, ccpaConfig.controlsText.trackingDescription)
            b.putString(EXTRA_REQUEST_TITLE, ccpaConfig.controlsText.requestTitle)
            b.putString(EXTRA_REQUEST_SUMMARY, ccpaConfig.controlsText.requestDescription)
            b.putInt(EXTRA_TINT, invertTint)
            f.arguments = b
            return f
        }
    }
}
