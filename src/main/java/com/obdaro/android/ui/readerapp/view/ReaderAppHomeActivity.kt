/*
 * The landing page reads the reader-app config from the session's paywall sign-in service and
 * fills in the title and subtitle from it. It wires close, sign-in and, when a sign-up page is
 * configured, sign-up. Signing in hands over to the paywall login and closes this screen. Signing
 * up opens the configured page and leaves this screen open.
 */
package com.obdaro.android.ui.readerapp.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.obdaro.android.mln.application.ExpirableActivity
import com.obdaro.android.mln.databinding.ActivityReaderAppHomeBinding
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.paywall.view.activity.PaywallLoginActivity
import com.obdaro.paywall.readerapp.ReaderAppPaywall

/**
 * The reader-app landing page: sign in (the paywall login) or sign up on the configured page.
 */
class ReaderAppHomeActivity : ExpirableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing or isExpiring is set, the screen is left unbuilt.
        if (isFinishing || isExpiring) return

        val binding = ActivityReaderAppHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // config is null when the session has no paywall or its sign-in service is not a
        // ReaderAppPaywall. The layout's own texts then stay, and sign-up is hidden.
        val config = (MLNSession.getExistingInstance(this).paywall?.authenticationService as? ReaderAppPaywall)
            ?.readerAppConfig
        // A null title or subtitle keeps the text the layout was inflated with.
        config?.title?.let { binding.TitleText.text = it }
        config?.subtitle?.let { binding.SubtitleText.text = it }

        binding.readerAppCloseButton.setOnClickListener { finish() }
        binding.readerAppActivitySingInButton.setOnClickListener {
            startActivity(PaywallLoginActivity.newIntent(this))
            // Finishing means that leaving the login screen does not come back to this landing
            // page.
            finish()
        }

        // Without a sign-up page there is nothing to offer but signing in.
        val signUpUrl = config?.signUpUrl
        if (signUpUrl.isNullOrEmpty()) {
            binding.CreateAccountExplanationText.visibility = View.GONE
            binding.readerAppActivitySignUpButton.visibility = View.GONE
        } else {
            binding.readerAppActivitySignUpButton.setOnClickListener {
                // The page is handed to whichever app handles viewing that uri, and this screen
                // stays underneath it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(signUpUrl)))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, ReaderAppHomeActivity::class.java)
    }
}
