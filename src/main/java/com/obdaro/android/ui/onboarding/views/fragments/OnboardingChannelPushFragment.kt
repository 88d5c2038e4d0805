/*
 * Runs the push notifications page and reports the user's answer to OnboardingActivity. Next
 * checks POST_NOTIFICATIONS. If it is granted, or the device is below API 33, onNext enables push
 * through setPushUpdate and moves on with continueOnboarding. Otherwise the launcher registered in
 * onCreate shows the system dialog; a grant takes the onNext path and a refusal takes onSkip,
 * which calls skipPush. onViewCreated registers the page as a CommitListener, so at commit
 * setPushUpdate runs again with shouldEnablePush, which only becomes true in onNext. hasChannels
 * and tint come from the arguments set by newInstance, and hasChannels picks the title and summary
 * texts.
 */
package com.obdaro.android.ui.onboarding.views.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.newssynergy.farm.R

class OnboardingChannelPushFragment : Fragment(), OnboardingActivity.CommitListener {

    private var hasChannels: Boolean = false
    private var tint: Int = 0

    private lateinit var titleView: TextView
    private lateinit var phoneImageView: ImageView
    private lateinit var summaryView: TextView
    private lateinit var skipButton: TextView
    private lateinit var nextButton: TextView

    /**
     * Set only by onNext and read at commit, so a page that was skipped or never answered commits
     * push as off.
     */
    private var shouldEnablePush = false
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasChannels = arguments?.getBoolean(EXTRA_HAS_CHANNELS) ?: false
        tint = arguments?.getInt(EXTRA_TINT) ?: Color.TRANSPARENT

        // The launcher has to be registered in onCreate, before the fragment is started, as the
        // Activity Result API requires.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    onNext()
                } else {
                    onSkip()
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_onboarding_channel_push, container, false)

        phoneImageView = v.findViewById<View>(R.id.phone_image) as? ImageView
            ?: error("Unable to find view with id ${v.resources.getResourceEntryName(R.id.phone_image)} and type ImageView")
        titleView = v.findViewById<View>(coil.base.R.id.title) as? TextView
            ?: error("Unable to find view with id ${v.resources.getResourceEntryName(coil.base.R.id.title)} and type TextView")
        summaryView = v.findViewById<View>(R.id.summary) as? TextView
            ?: error("Unable to find view with id ${v.resources.getResourceEntryName(R.id.summary)} and type TextView")
        // Channels decide the wording: with channels, the channel push texts are used; without
        // them, the channel-less versions are used.
        if (hasChannels) {
            titleView.setText(R.string.channel_push_title)
            summaryView.setText(R.string.channel_push_summary)
        } else {
            titleView.setText(R.string.channel_less_push_title)
            summaryView.setText(R.string.channel_less_push_summary)
        }

        skipButton = v.findViewById<View>(R.id.skip_button) as? TextView
            ?: error("Unable to find view with id ${v.resources.getResourceEntryName(R.id.skip_button)} and type TextView")
        nextButton = v.findViewById<View>(R.id.next_button) as? TextView
            ?: error("Unable to find view with id ${v.resources.getResourceEntryName(R.id.next_button)} and type TextView")
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A hard cast, so the page throws if it is hosted by any other activity.
        val onboarding = activity as OnboardingActivity

        skipButton.setOnClickListener { onSkip() }
        nextButton.setOnClickListener { requestNotificationsPermission() }

        // Registration happens each time the view is created, so a recreated view adds this page
        // to the activity's list again.
        onboarding.addListener(this)
    }

    private fun onSkip() {
        val onboarding = activity as OnboardingActivity
        onboarding.skipPush()
    }

    private fun onNext() {
        val onboarding = activity as OnboardingActivity

        // The flag is set before the immediate update, so the commit later repeats the same
        // enabled state.
        shouldEnablePush = true
        onboarding.setPushUpdate(true, hasChannels)
        onboarding.continueOnboarding()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        skipButton.setOnClickListener(null)
        nextButton.setOnClickListener(null)
    }

    /**
     * Repeats the page's choice at commit. For example, after a skip shouldEnablePush is false, so
     * setPushUpdate(false, hasChannels) turns push, notifications and channel auto-adding off.
     */
    override fun onCommitChanges(onboarding: OnboardingActivity) {
        onboarding.setPushUpdate(shouldEnablePush, hasChannels)
    }



    /**
     * Checks for and requests (if necessary) the POST_NOTIFICATIONS permission. If the permission
     * is already granted, it calls 'onNext()'.
     */
    private fun requestNotificationsPermission() {
        // The POST_NOTIFICATIONS permission was introduced in Android 13 (API 33). For earlier
        // versions, we assume it's granted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 no runtime grant is needed, so Next enables push directly.
            onNext()
            return
        }

        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> {
                // The permission is already granted, so we can proceed.
                onNext()
            }
            else -> {
                // Show the system permission dialog.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    companion object {
        @JvmStatic
        val TAG: String = OnboardingChannelPushFragment::class.java.simpleName

        /**
         * The argument keys are written by newInstance and read back in onCreate.
         */
        private const val EXTRA_HAS_CHANNELS = "EXTRA_HAS_CHANNELS"
        private const val EXTRA_TINT = "EXTRA_TINT"

        @JvmStatic
        fun newInstance(hasChannels: Boolean, tint: Int): OnboardingChannelPushFragment = OnboardingChannelPushFragment().apply {
            arguments = Bundle().apply {
                putBoolean(EXTRA_HAS_CHANNELS, hasChannels)
                putInt(EXTRA_TINT, tint)
            }
        }
    }
}
