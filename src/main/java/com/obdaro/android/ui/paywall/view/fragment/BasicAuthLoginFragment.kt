/*
 * Collects an identifier and a password, passes each edit to BasicAuthViewModel, and starts login
 * from either the button or the keyboard Done action. Once the activity exists, it takes the
 * authentication service from the host activity and fills the hints and button label from the
 * paywall text settings. It then observes the view model to enable the button, show progress, and
 * pass errors or authorizations to the host. While resumed, a layout listener hides the action bar
 * and app icon when the button would be cut off or crowd the assist text.
 */
package com.obdaro.android.ui.paywall.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.obdaro.android.data.paywall.model.LoginResources
import com.obdaro.android.data.paywall.model.PaywallResources
import com.obdaro.android.mln.databinding.FragmentBasicAuthLoginBinding
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.paywall.view.listener.PaywallHost
import com.obdaro.android.ui.paywall.view.utils.AssistTextUtil
import com.obdaro.android.ui.paywall.viewmodel.BasicAuthViewModel
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.paywall.auth.BasicAuthenticationService
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.getMargins
import com.ixrotor.android.mln.kotlin.extensions.getTop
import timber.log.Timber

/** Basic authentication layout that prompts for identifier (username/email/etc and a password) */
class BasicAuthLoginFragment : Fragment(), AssistTextUtil.PaywallAssistListener {

    private val viewModel by viewModels<BasicAuthViewModel>()

    /**
     * Set in onActivityCreated and read by both layout checks; it stays false until the assist
     * span has been built.
     */
    private var hasAssistText: Boolean = false

    private lateinit var binding: FragmentBasicAuthLoginBinding
    private var layoutListener: View.OnLayoutChangeListener? = null
    /**
     * Holds the measured root height from the previous layout pass, or null before the first pass;
     * onResume's listener compares against it.
     */
    private var lastViewHeight: Int? = null

    interface Host : PaywallHost {
        fun getBasicAuthService(): BasicAuthenticationService
    }

    /**
     * Throws if the activity is null or does not implement Host; it is called in onActivityCreated
     * and again on every auth result.
     */
    private fun getPaywallHost() =
        when (val host = activity as? Host) {
            null -> throw IllegalStateException("Unable to get paywall host : ${activity} does not implement host")
            else -> host
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val appThemeTinter = AppStateManager.getAppThemeTinter()

        // The lateinit binding is assigned here, so every method that reads it must run after
        // onCreateView.
        val bnd = FragmentBasicAuthLoginBinding.inflate(inflater, container, false).also {
            binding = it
        }

        bnd.username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit sends the whole current text, not a delta.
            override fun afterTextChanged(s: Editable?) { viewModel.setUser(s.toString()) }
        })

        bnd.password.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) { viewModel.setPassword(s.toString()) }
            })
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.login()
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs after login is requested.
                false
            }
        }

        bnd.loginButton.apply {
            setOnClickListener { viewModel.login() }
            setBackgroundColor(appThemeTinter.color)
        }

        bnd.assistText.apply {
            // Needed for link spans in the assist text to respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        bnd.progress.apply {
            indeterminateDrawable?.colorFilter = appThemeTinter.tintFilter()
        }

        return bnd.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The service is assigned before the observers below are registered.
        viewModel.service = getPaywallHost().getBasicAuthService()

        // The settings value is parsed from JSON into PaywallResources; a missing or unparsable
        // entry becomes null and aborts with an exception.
        val resources : PaywallResources = AppStateManager.getAppData()
            .settings
            .getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources::class.java))
            .orNull()
            ?: throw IllegalStateException("No paywall resources specified for app, unable to construct login")

        val loginResources : LoginResources = resources.loginResources
        binding.username.hint = loginResources.idHint
        binding.password.hint = loginResources.secretHint
        binding.loginButton.text = loginResources.action

        // The local resources shadows the Fragment property, hence this.resources for Android
        // resources; passing this lets the span call sendEmail or callPhoneNumber.
        val assistText : Spannable? = AssistTextUtil.getAssistTextSpan(
            this.resources,
            resources,
            this
        ).orNull()

        hasAssistText = assistText != null

        binding.assistText.bindOrHide(assistText) { this.text = it }
        // Observers are tied to the view lifecycle, and null values are skipped.
        viewModel.canSubmit.observe(viewLifecycleOwner) {
            if (it != null) {
                setSubmitEnabled(it)
            }
        }
        viewModel.isRequesting.observe(viewLifecycleOwner) {
            if (it != null) {
                setRequesting(it)
            }
        }
        // Because when is used as a statement, any other response type is ignored.
        viewModel.authResult.observe(viewLifecycleOwner) {
            when (it) {
                is BasicAuthViewModel.AuthResponse.Error -> getPaywallHost().onPaywallError(it.error)
                is BasicAuthViewModel.AuthResponse.Result -> getPaywallHost().onPaywallAuthorization(it.auth)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Example: the first pass at height 1200 finds null and recomputes short mode; a second
        // pass at 1200 only rechecks the assist text; the keyboard shrinking the view to 700
        // recomputes short mode again.
        val listener = View.OnLayoutChangeListener { view: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
            val shouldUpdateShortMode = when (val prevHeight = lastViewHeight) {
                null -> true
                view.measuredHeight -> { verifyViewBounds(); false }
                else -> true
            }

            if (shouldUpdateShortMode) {
                updateShortMode()
            }

            lastViewHeight = view.measuredHeight
        }

        binding.root.addOnLayoutChangeListener(listener)
        layoutListener = listener
    }

    override fun onPause() {
        super.onPause()
        // onResume adds a fresh listener each time, so it must be removed here to avoid stacking
        // duplicates.
        layoutListener?.let(binding.root::removeOnLayoutChangeListener)
    }

    private fun setSubmitEnabled(isEnabled: Boolean) {
        binding.loginButton.isEnabled = isEnabled
    }

    private fun setRequesting(isRequesting: Boolean) {
        binding.username.isEnabled = !isRequesting
        binding.password.isEnabled = !isRequesting
        // INVISIBLE keeps the button's space so the layout does not shift while the spinner shows;
        // when idle the spinner is GONE.
        binding.loginButton.visibility = if (isRequesting) View.INVISIBLE else View.VISIBLE
        binding.progress.visibility = if (isRequesting) View.VISIBLE else View.GONE
    }

    override fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent?) {
        try {
            // A null intent or no app to handle it raises an exception, which is logged rather
            // than propagated.
            startActivity(defaultIntent!!)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch email intent!")
        }
    }

    override fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent?) {
        try {
            // Same handling as sendEmail: failures are only logged.
            startActivity(defaultIntent!!)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch dial intent!")
        }
    }

    /**
     * Runs when the height is unchanged. The visibility change is posted so it applies after the
     * current layout pass, and it is skipped when the visibility would stay the same.
     */
    private fun verifyViewBounds() {
        val newAssistTVVis = when {
            !hasAssistText -> View.GONE
            isOverlapping(binding.loginButton, binding.assistText) -> View.INVISIBLE
            else -> View.VISIBLE
        }
        if (newAssistTVVis != binding.assistText.visibility) {
            binding.root.post { binding.assistText.visibility = newAssistTVVis }
        }
    }

    /**
     * Example: a button bottom of 1500 with a root bottom of 1400 counts as cut off, so the action
     * bar hides and the app icon is removed; once both checks pass they return.
     */
    private fun updateShortMode() {
        val isOverlapping = hasAssistText && isOverlapping(binding.loginButton, binding.assistText)
        val isCutoff = binding.loginButton.bottom > binding.root.bottom
        val isShortMode = isOverlapping || isCutoff

        binding.root.post {
            activity?.actionBar?.let { if (isShortMode) it.hide() else it.show() }
            binding.appIcon.visibility = if (isShortMode) View.GONE else View.VISIBLE
        }
    }

    /**
     * Example: a button bottom of 800, an assist top of 810 and a getTop margin value of 16 give a
     * gap of 10, which is below 16, so the views overlap.
     */
    private fun isOverlapping(top: View, bottom: View): Boolean {
        val height = bottom.top - top.bottom
        return height < getTop(bottom.getMargins())
    }

    companion object {
        private const val ARGS_SHORT_MODE = "BasicAuthLoginFragment.ARGS_SHORT_MODE"

        /**
         * Constructs a new instance of this fragment
         *
         * @param shortMode `true` if the UI is being stripped
         * @return New instance of this fragment with arguments already applied
         */
        @JvmStatic
        fun newInstance(shortMode: Boolean) = BasicAuthLoginFragment().apply {
            // The flag goes into the arguments bundle, which the framework keeps when it recreates
            // the fragment.
            arguments = Bundle().apply {
                putBoolean(ARGS_SHORT_MODE, shortMode)
            }
        }
    }
}
