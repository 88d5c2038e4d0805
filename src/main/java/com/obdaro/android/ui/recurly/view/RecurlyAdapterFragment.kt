/*
 * Shows a Compose login screen for the Recurly paywall and links it to the host activity. In
 * onViewCreated the view model gets the host's auth service and three callbacks. The screen then
 * uses those callbacks to close, to report a successful login, or to open a password-reset link.
 * The snackbar for errors is also built in that step, so the callbacks must not run earlier.
 */
package com.obdaro.android.ui.recurly.view

import androidx.fragment.app.Fragment
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.SnackbarManager
import com.obdaro.android.ui.paywall.view.fragment.BasicAuthLoginFragment
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.obdaro.paywall.support.recurly.RecurlyService
import com.google.android.material.snackbar.Snackbar
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class RecurlyAdapterFragment : Hilt_RecurlyAdapterFragment() {

    private val viewModel: RecurlyViewModel by viewModels()
    /**
     * Reads the activity on every access and throws IllegalStateException if it does not implement
     * BasicAuthLoginFragment.Host, so it only works while the fragment is attached.
     */
    private val paywallHost: BasicAuthLoginFragment.Host
        get() = checkNotNull(activity as? BasicAuthLoginFragment.Host) {
            "Unable to get paywall host : $activity is not ${BasicAuthLoginFragment.Host::class.java.simpleName}"
        }

    /**
     * Assigned in onViewCreated. onResetPasswordClicked needs it, and this holds because the
     * listeners are registered in that same step.
     */
    private lateinit var snackBarManager: SnackbarManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                IxroTorTheme {
                    RecurlyLoginScreen()
                }
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws ClassCastException if the host returns any other auth service type.
        viewModel.updateAuthService(paywallHost.getBasicAuthService() as RecurlyService)
        viewModel.setListeners(
            onCloseListener = ::onClose,
            onFinishListener = ::onLoginFinished,
            onResetPasswordListener = ::onResetPasswordClicked
        )

        // requireView() means this must run after the view exists. The tint follows the app
        // theme's dark colour.
        val snackbar = Snackbar.make(requireView(), "", Snackbar.LENGTH_SHORT)
        snackbar.setBackgroundTint(AppStateManager.appThemeTinter.darkColor)
        snackBarManager = SnackbarManager(snackbar)
    }

    private fun onClose() {
        activity?.finish()
    }

    /**
     * An invalid URL is shown as a snackbar error instead of being launched as a view intent.
     */
    private fun onResetPasswordClicked(url: String) {
        if (URLUtil.isValidUrl(url)) {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            snackBarManager.show(R.string.invalid_url_error)
        }
    }

    private fun onLoginFinished(isSuccess: Boolean) {
        // A failed login leaves the screen open. Only success sets RESULT_OK before finishing.
        if (isSuccess) {
            activity?.setResult(RESULT_OK)
            activity?.finish()
        }
    }
}
