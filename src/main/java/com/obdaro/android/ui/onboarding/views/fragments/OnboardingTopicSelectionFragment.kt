/*
 * Hosts a TopicAlertSettingsFragment as a child inside an onboarding step, with next and back
 * buttons that hand navigation back to the OnboardingActivity host. onCreateView binds the
 * container and buttons, onViewCreated adds the child and wires the buttons, and onResume enables
 * the child once push is enabled. The first time selection is enabled, every topic is subscribed,
 * and topicsShown records this. That flag is written in onSaveInstanceState and read back in
 * onCreate, so the one-time subscription holds across recreation.
 */
package com.obdaro.android.ui.onboarding.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obdaro.android.ui.alertcustomization.view.TopicAlertSettingsFragment
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.newssynergy.farm.R

class OnboardingTopicSelectionFragment : Fragment() {

    private lateinit var fragmentContainer: FrameLayout
    private lateinit var nextButton: TextView
    private lateinit var backButton: TextView
    private var selectionFragment: TopicAlertSettingsFragment? = null
    private var hasWeather = false
    private var tint = 0
    private var topicsShown = false

    /**
     * Does nothing until onViewCreated has assigned selectionFragment. setEnabled(true) runs on
     * every call, but subscribeAll runs at most once per saved state.
     */
    fun enableSelection() {
        selectionFragment?.let { fragment ->
            fragment.setEnabled(true)
            // topicsShown is saved to the Bundle, so a recreated fragment does not subscribe all
            // again.
            if (topicsShown.not()) {
                // The flag is set before subscribing, so it stays true even if subscribeAll
                // throws.
                topicsShown = true
                fragment.subscribeAll(fragment.requireContext())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to false and 0, so a fragment built without newInstance
        // shows the done label.
        hasWeather = arguments?.getBoolean(EXTRA_HAS_WEATHER) ?: false
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
        // Only topicsShown comes from saved state; hasWeather and tint are read from the
        // arguments, which the framework keeps across recreation.
        topicsShown = savedInstanceState?.getBoolean(STATE_TOPICS_SHOWN) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_TOPICS_SHOWN, topicsShown)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_topic_selection, container, false)
        // Each lookup throws IllegalStateException naming the resource entry if the id is absent
        // or has another type, so a layout mismatch fails here rather than at a later lateinit
        // access.
        fragmentContainer =
            view.findViewById<View>(R.id.fragment_container) as? FrameLayout
                ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.fragment_container)} and type FrameLayout")
        nextButton =
            view.findViewById<View>(R.id.fragment_onboarding_topic_selection_next_button) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.fragment_onboarding_topic_selection_next_button)} and type TextView")
        backButton =
            view.findViewById<View>(R.id.fragment_onboarding_topic_selection_back_button) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.fragment_onboarding_topic_selection_back_button)} and type TextView")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val host = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to onboarding activity.")
        // A fresh child is created and replaces whatever is under R.id.fragment_container each
        // time the view is built, and selectionFragment then points at the new child; commit()
        // applies the transaction asynchronously.
        selectionFragment = TopicAlertSettingsFragment.newInstance(true).also { fragment ->
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "TOPIC_CUSTOMIZATION")
                .commit()
        }

        // For example, newInstance(true, c) shows ww_next_button and newInstance(false, c) shows
        // ww_done_button.
        if (hasWeather) {
            nextButton.setText(R.string.ww_next_button)
        } else {
            nextButton.setText(R.string.ww_done_button)
        }

        nextButton.setOnClickListener { host.continueOnboarding() }

        backButton.setOnClickListener { host.backOnBoarding() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        nextButton.setOnClickListener(null)
    }

    override fun onResume() {
        super.onResume()

        // Re-checked on every resume, so selection becomes enabled at the first resume after push
        // is turned on; while push stays off, the child keeps its initial state.
        if (ModuleManager.pushModule.pushManager.isPushEnabled()) {
            enableSelection()
        }
    }

    companion object {
        @JvmStatic
        val TAG: String = OnboardingTopicSelectionFragment::class.java.simpleName

        private const val EXTRA_HAS_WEATHER = "EXTRA_HAS_WEATHER"
        private const val EXTRA_TINT = "EXTRA_TINT"
        private const val STATE_TOPICS_SHOWN = "STATE_TOPICS_SHOWN"

        @JvmStatic
        fun newInstance(hasWeather: Boolean, tint: Int) = OnboardingTopicSelectionFragment().apply {
            arguments = Bundle().apply { putBoolean(EXTRA_HAS_WEATHER, hasWeather);putInt(EXTRA_TINT, tint) }
        }
    }
}
