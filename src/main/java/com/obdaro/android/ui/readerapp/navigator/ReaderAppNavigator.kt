package com.obdaro.android.ui.readerapp.navigator

import android.content.Context
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.paywall.view.activity.PaywallLoginActivity
import com.obdaro.android.ui.readerapp.view.ReaderAppHomeActivity
import com.obdaro.paywall.readerapp.ReaderAppPaywall

object ReaderAppNavigator {

    /**
     * Opens the reader-app landing page when the paywall's sign-in service has one configured,
     * otherwise the login screen itself.
     */
    @JvmStatic
    fun navigateToReaderApp(context: Context) {
        val service = MLNSession.getExistingInstance(context).paywall?.authenticationService
        val intent = if ((service as? ReaderAppPaywall)?.readerAppConfig != null) {
            ReaderAppHomeActivity.newIntent(context)
        } else {
            PaywallLoginActivity.newIntent(context)
        }
        context.startActivity(intent)
    }
}
