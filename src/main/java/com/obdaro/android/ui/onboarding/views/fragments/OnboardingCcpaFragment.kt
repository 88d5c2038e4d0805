/*
 * Shows the CCPA welcome page. onCreateView inflates the layout, fills the title, body and
 * disclaimer from the compliance module's ccpaConfig, and paints the page background and the
 * accept button with the tint from the fragment's arguments. Accept moves the flow on through the
 * activity's continueOnboarding, and the policy button opens CcpaActivity on its policy page. The
 * fragment has to be hosted by OnboardingActivity, or creating its view throws. Its commit
 * callback is empty, so a commit stores nothing for this page.
 */
package com.obdaro.android.ui.onboarding.views.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.newssynergy.farm.R

class OnboardingCcpaFragment : Fragment(), OnboardingActivity.CommitListener {

    private var tint: Int = 0

    private var titleView: TextView? = null
    private var bodyView: TextView? = null
    private var disclaimerView: TextView? = null
    private var seePolicyButton: TextView? = null
    private var acceptButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to transparent when the fragment was created without arguments.
        tint = arguments?.getInt(EXTRA_TINT) ?: Color.TRANSPARENT
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_ccpa, container, false)
        // The accept listener below captures this activity, so hosting the fragment anywhere else
        // fails here instead of at click time.
        val activity = activity as? OnboardingActivity
                ?: throw IllegalStateException("Must be attached to an onboarding activity.")

        val complianceModule = ModuleManager.complianceModule
        val ccpaInfo = complianceModule.ccpaConfig
        val commitClick = View.OnClickListener { activity.continueOnboarding() }


        titleView = (view.findViewById<View>(coil.base.R.id.title) as? TextView
            ?: error("Unable to find view with id ${view.resources.getResourceEntryName(coil.base.R.id.title)} and type TextView")).apply {
            text = ccpaInfo.welcomeText.title
        }
        bodyView = (view.findViewById<View>(R.id.summary) as? TextView
            ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.summary)} and type TextView")).apply {
            text = ccpaInfo.welcomeText.body
        }
        disclaimerView = (view.findViewById<View>(R.id.fragment_onboarding_ccpa_consent_text) as? TextView
            ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.fragment_onboarding_ccpa_consent_text)} and type TextView")).apply {
            text = ccpaInfo.welcomeText.disclaimer
        }
        seePolicyButton = (view.findViewById<View>(R.id.see_policy) as? TextView
            ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.see_policy)} and type TextView")).apply {
            setOnClickListener { launchCcpaPolicy() }
        }

        acceptButton = (view.findViewById<View>(R.id.accept) as? TextView
            ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.accept)} and type TextView")).apply {
            (background as GradientDrawable).setColor(tint)
            setOnClickListener(commitClick)
        }
        view.setBackgroundColor(tint)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the listeners drops the click lambdas, including the one holding the activity,
        // while the fragment instance lives on in the pager.
        seePolicyButton?.setOnClickListener(null)
        acceptButton?.setOnClickListener(null)
    }

    private fun launchCcpaPolicy() {
        // When the fragment is detached, activity is null and no policy screen is started.
        activity?.let { activity ->
            startActivity(CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.POLICY, true))
        }
    }

    override fun onCommitChanges(onboarding: OnboardingActivity) {

     }

    companion object {
        @JvmStatic
        val TAG = OnboardingCcpaFragment::class.java.simpleName

        /**
         * The key is prefixed with TAG so it cannot clash with other argument keys.
         */
        private val EXTRA_TINT = "$TAG.EXTRA_TINT"

        @JvmStatic
        fun newInstance(tint: Int): OnboardingCcpaFragment = OnboardingCcpaFragment().apply {
            arguments = Bundle().apply {
                putInt(EXTRA_TINT, tint)
            }
        }
    }
}
