/*
 * Shows a metered paywall prompt whose title, description and button text come from app settings,
 * and whose button opens the reader app. On every resume it rechecks the session's paywall status.
 * If the prompt should not be shown, it asks the hosting PaywallStatusListener to dismiss it. It
 * also handles assist-text callbacks by launching the email or dial intents it is given.
 */
package com.obdaro.android.ui.paywall.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.obdaro.android.data.paywall.model.PaywallResources
import com.obdaro.android.mln.databinding.FragmentPaywallMeterBinding
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.paywall.view.utils.AssistTextUtil
import com.obdaro.android.ui.readerapp.navigator.ReaderAppNavigator
import com.obdaro.mlndata.network.util.OkUtil

import timber.log.Timber

class PaywallFragment : Fragment(), AssistTextUtil.PaywallAssistListener {

    /**
     * Null until onCreateView inflates it, so onResume touches it only through a safe call.
     */
    private var binding: FragmentPaywallMeterBinding? = null
    private val listener: PaywallStatusListener
        get() {
            return activity as? PaywallStatusListener ?: throw IllegalStateException("$activity does not implement PaywallStatusListener")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = FragmentPaywallMeterBinding.inflate(inflater, container, false)

        binding!!.signInButton.setOnClickListener{
            val context = it.context
            ReaderAppNavigator.navigateToReaderApp(context)
        }

        return binding!!.root
    }

    override fun onResume() {
        super.onResume()
        // The settings value is parsed from JSON into PaywallResources; a null result here alone
        // blocks the prompt.
        val paywallResources: PaywallResources? = AppStateManager.getAppData().settings.getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources::class.java)).orNull()
        val status = MLNSession.getExistingInstance(requireContext()).paywall!!.status
        val meterStatus = status.meterStatus
        // All four must hold. For example, paywall enabled, user not authorized, count 5 with
        // limit 5 shows the prompt; count 4 with limit 5 dismisses it.
        val canShow = status.isPaywallEnabled &&
                !status.isUserAuthorized &&
                meterStatus.count >= meterStatus.limit &&
                paywallResources != null
        if(canShow) {
            val promptResources = paywallResources!!.promptResources
            binding?.let {
                it.meterTitle.text = promptResources.title
                it.meterDescription.text = promptResources.description
                it.signInButton.text = promptResources.action
            }
        }
        else {
            // Throws IllegalStateException if the activity does not implement
            // PaywallStatusListener.
            listener.onPaywallDismissed(this)
        }
    }

    /**
     * A null intent raises inside the try, as does an intent no app can handle; both are caught
     * and only logged.
     */
    override fun sendEmail(emailAddress: String?, subject: String?, intent: Intent?) {
        try {
            startActivity(intent!!)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch email intent")
        }
    }

    /**
     * Same handling as sendEmail: failures to start the dial intent are logged, not rethrown.
     */
    override fun callPhoneNumber(phoneNumber: String?, intent: Intent?) {
        try {
            startActivity(intent!!)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch dial intent")
        }
    }


    interface PaywallStatusListener {
        fun onPaywallDismissed(fragment: PaywallFragment)
    }

    companion object {
        @JvmStatic
        fun newInstance(): PaywallFragment {
            return PaywallFragment()
        }
    }
}
