/*
 * Builds the settings screen as a Compose view and sends each click to a system screen, another
 * activity, a web page or a feedback email. onCreateView reads the feature flags and the privacy
 * manager once and passes them, with method references to the handlers, into SettingsScreen.
 * onViewCreated then creates the snackbar manager that the handlers use. The privacy change
 * listener is registered in onStart and removed in onStop. Feedback runs in two stages: logs are
 * written to a temp file on an IO thread, then an email chooser opens on the main thread, with the
 * file attached when it is readable.
 */
package com.obdaro.android.ui.settings.views.fragment

import androidx.fragment.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.components.utils.SnackbarManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.settings.views.composables.SettingsScreen
import com.obdaro.android.ui.test.utils.DebugUtils
import com.obdaro.android.ui.test.view.activity.DebugActivity
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Throwables
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import okio.buffer
import okio.sink
import okio.source
import rx.Observable
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

@AndroidEntryPoint(Fragment::class)
class ComposableSettingsFragment : Hilt_ComposableSettingsFragment() {

    /**
     * Assigned in onViewCreated, so handlers that show messages depend on the view having been
     * created first.
     */
    private lateinit var snackBarManager: SnackbarManager
    /**
     * Assigned in onCreateView and used in onStart and onStop, so it must be set before the
     * fragment starts.
     */
    private lateinit var privacyManager: PrivacyManager

    /**
     * Stored once in onCreateView; launchPrivacyPolicy reads this stored value, not a fresh one.
     */
    private var isCCPAEnabled: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // These flags are read only when the view is created, so later changes reach the screen
        // only after the view is rebuilt.
        val canCustomizeAlerts = PushModule.canCustomizeAlerts(ModuleManager.pushModule, ModuleManager.weatherModule)
        val inDebugMode = MLNSession.getExistingInstance(requireContext()).inDebugMode()

        privacyManager = MLNSession.getExistingInstance(requireContext()).privacyManager
        // The CCPA entries are enabled when the external provider is used or when the compliance
        // config is live.
        isCCPAEnabled = privacyManager.useExternProvider
                || ModuleManager.complianceModule.ccpaConfig.isLive
        return ComposeView(requireContext()).apply {
            setContent {
                IxroTorTheme {
                    SettingsScreen(
                        isCustomizeAlertsEnabled = canCustomizeAlerts,
                        isDebugModeEnabled = inDebugMode,
                        isCCPAEnabled = isCCPAEnabled,
                        onCustomizeAlertsClick = this@ComposableSettingsFragment::onCustomizeAlertsClicked,
                        onPushSettingsClick = this@ComposableSettingsFragment::onPushSettingsClicked,
                        onHelpClick = this@ComposableSettingsFragment::onHelpClicked,
                        onDebugMenuClick = this@ComposableSettingsFragment::onDebugMenuClicked,
                        onFeedbackClick = this@ComposableSettingsFragment::onFeedbackClicked,
                        onPrivacyControlsClick =this@ComposableSettingsFragment::launchPrivacyControls,
                        onPrivacyPolicyClick =this@ComposableSettingsFragment::launchPrivacyPolicy,
                    )
                }
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One snackbar with an empty message is built here and wrapped in SnackbarManager for the
        // handlers below to use.
        val snackbar = Snackbar.make(requireView(), "", Snackbar.LENGTH_SHORT)
            .apply {
                setBackgroundTint(AppStateManager.appThemeTinter.darkColor)
            }
        snackBarManager = SnackbarManager(snackbar)
    }

    override fun onStart() {
        super.onStart()
        // Paired with stopChangeListener in onStop, so external privacy changes are handled only
        // while the fragment is started.
        privacyManager.startChangeListener(requireActivity(), this::onExternalPrivacyChanged)
    }

    override fun onStop() {
        super.onStop()
        privacyManager.stopChangeListener(requireActivity())
    }

    /**
     * Forwards the consent value reported by the listener to updateTracking, using the session's
     * privacy manager again rather than the field.
     */
    private fun onExternalPrivacyChanged(acceptedPrivacy: Boolean) {
        MLNSession.getExistingInstance(requireContext())
            .privacyManager
            .updateTracking(requireContext(), acceptedPrivacy)
    }




    private fun onPushSettingsClicked() {
        // The per-app notification settings action needs API 26 (O), so older devices get an error
        // snackbar instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            snackBarManager.show(getString(R.string.settings_notifications_settings_not_supported_error))
        } else {
            startActivity(Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            })
        }
    }

    private fun onCustomizeAlertsClicked() {
        // Opens news alert customization when the app supports push, and weather alerts otherwise.
        val pushType = if (ModuleManager.pushModule.doesAppSupportPush()) {
            PushType.NEWS
        } else {
            PushType.WEATHER
        }
        startActivity(
            AlertsCustomizationActivity.getLaunchIntent(
                requireContext(),
                pushType
            )
        )
    }

    private fun onHelpClicked() {
        // A missing SUPPORT_WEBSITE setting yields null, and a snackbar replaces the browser
        // launch.
        val supportUrl: String? = AppStateManager.appData.settings.getSettingForKey("SUPPORT_WEBSITE").orNull()
        if (supportUrl != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl)))
        } else {
            snackBarManager.show("Unable to open FAQ Page. Url missing.")
        }
    }

    private fun onDebugMenuClicked() {
        startActivity(DebugActivity.newIntent(activity))
    }

    private fun onFeedbackClicked() {
        // When SUPPORT_EMAIL is not configured, the fixed fallback address is used.
        val supportEmail: String = AppStateManager.appData.settings.getSettingForKey("SUPPORT_EMAIL").or("support@feedback.example")
        sendEmail(supportEmail)
    }

    private fun sendEmail(emailAddress: String) {
        val packageContext = requireContext()
        // This message is dismissed only on the success path; the error paths leave it to expire.
        snackBarManager.show("Building E-mail...")
        // getExternalFilesDir returns null when shared storage is unavailable, and the email is
        // then sent without logs.
        val logDir = packageContext.getExternalFilesDir("logs")
        if (logDir != null) {
            // defer makes writeDebugLogs run at subscription time on the IO scheduler, not on the
            // calling main thread. If it throws IOException, the empty observable makes toSingle
            // signal an error, so onError sends the email without an attachment.
            Observable.defer {
                try {
                    Observable.just(writeDebugLogs(logDir))
                } catch (ex: IOException) {
                    Observable.empty<File>()
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(object : SingleSubscriber<File>() {
                    override fun onSuccess(logFile: File) {
                        sendFeedbackEmail(emailAddress, logFile)
                        snackBarManager.dismiss()
                    }

                    override fun onError(error: Throwable) {
                        Timber.e(error, "Failed to get log files")
                        sendFeedbackEmail(emailAddress, null)
                    }
                })
        } else {
            snackBarManager.show("Unable to get log files")
            sendFeedbackEmail(emailAddress, null)
        }
    }

    /**
     * Requires an attached activity. If the fragment was detached while logs were being written,
     * it only logs an error and returns.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        val context = activity
        if (context == null) {
            Timber.e("Unable to send feedback without being attached to an activity")
            return
        }
        // The body starts with a replace line framed by separators, followed by the debug text
        // from DebugUtils.
        val debugEmailBodyTemplate =
            """

${getString(R.string.email_separator)} 
${getString(R.string.email_replace_line)} 
${getString(R.string.email_separator)} 


"""
        val debugText = StringBuilder(debugEmailBodyTemplate)
            .apply { append(DebugUtils.getDebugTextBlob(context)) }
        // The message/rfc822 type limits the chooser to email-capable apps, which receive the
        // address, subject and body text.
        val intentBuilder = ShareCompat.IntentBuilder.from(context)
            .addEmailTo(emailAddress)
            .setType("message/rfc822")
            .setSubject(
                getString(
                    R.string.email_support_title,
                    "AgWeb",
                    "v5.12.19"
                )
            )
            .setText(debugText.toString())
        // The authority must match a FileProvider whose paths cover the logs directory, or
        // getUriForFile throws.
        if (logfile != null && logfile.canRead()) {
            intentBuilder.addStream(
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.newssynergy.farm.fileprovider",
                    logfile
                )
            )
        }
        intentBuilder.startChooser()
    }

    /**
     * Captures the ps output and a logcat dump into a new temp file in dir. A failure in either
     * capture replaces that section with the exception text and stack trace, so only IOExceptions
     * from creating or writing the file reach the caller.
     */
    @Throws(IOException::class)
    private fun writeDebugLogs(dir: File): File {
        // The -d flag makes logcat dump and exit, so reading its output ends; -b all covers every
        // buffer, in threadtime format.
        val logCommandParts = "logcat -d -v threadtime -b all"
            .split(" ")
        var logs: String
        var pids: String
        try {
            val pidsProcess = ProcessBuilder("ps")
            val psProcess = pidsProcess.start()
            // readByteString reads until the process closes its output, and use closes the source
            // afterwards.
            val pidBytes = psProcess.inputStream
                .source()
                .buffer()
                .use { it.readByteString() }
                .toByteArray()
            // The process is destroyed only after its whole output has been read.
            psProcess.destroy()
            pids = String(pidBytes, Charset.defaultCharset())
        } catch (ex: IOException) {
            pids = """Failed to get pids.
 $ex 
 ${Throwables.getStackTraceAsString(ex)}"""
        }
        try {
            val logcatProcessBuilder = ProcessBuilder(logCommandParts)
            val logcatProcess = logcatProcessBuilder.start()
            val logBytes = logcatProcess.inputStream
                .source()
                .buffer()
                .use { it.readByteString() }
                .toByteArray()
            logcatProcess.destroy()
            logs = String(logBytes, Charset.defaultCharset())
        } catch (ex: IOException) {
            logs = """Failed to get logs.
 $ex 
 ${Throwables.getStackTraceAsString(ex)}"""
        }
        // createTempFile adds a unique part to the name, so repeated feedback creates separate
        // files in dir.
        val logFile = File.createTempFile("Feedback", ".txt", dir)
        // The file layout is a PIDS header, the ps output, three newlines, a LOGS header, the
        // logcat text and a trailing newline.
        logFile.sink().buffer().use { bufferedSink ->
            bufferedSink.writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
            bufferedSink.writeString(pids, Charset.defaultCharset())
            bufferedSink.writeString("\n\n\n", Charset.defaultCharset())
            bufferedSink.writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
            bufferedSink.writeString(logs, Charset.defaultCharset())
            bufferedSink.writeString("\n", Charset.defaultCharset())
            bufferedSink.close()
        }
        return logFile
    }

    private fun launchPrivacyControls() {
        // When an external provider is used, its own settings screen is shown; otherwise the
        // in-app CCPA controls page opens.
        if (privacyManager.useExternProvider) {
            launchExternalPrivacyControls()
        } else {
            launchDefaultPrivacyControls()
        }
    }

    private fun launchDefaultPrivacyControls() {
        val context = activity
        // When the fragment is detached, nothing is launched and no message is shown.
        if (context != null) {
            startActivity(
                CcpaActivity.newIntent(context,
                    CcpaActivity.CcpaPage.CONTROLS, true)
            )
        }
    }

    private fun launchExternalPrivacyControls() {
        // A null provider means nothing happens. The cast requires the host activity to be an
        // AppCompatActivity.
        privacyManager.privacyProvider
            ?.showSettingsScreen(
                requireActivity() as AppCompatActivity)
    }

    private fun launchPrivacyPolicy() {
        val policyUrl: String? = AppStateManager.appData.settings.getSettingForKey("MLN_PRIVACY_POLICY")
            .orNull()
        // The in-app CCPA policy page is used only when CCPA is enabled without an external
        // provider; otherwise the policy URL opens in a browser.
        if (isCCPAEnabled && !privacyManager.useExternProvider) {
            launchCCPAActivity(policyUrl)
        } else {
            loadUrl(policyUrl)
        }
    }

    private fun launchCCPAActivity(url: String?) {
        val context = activity
        if (context != null) {
            startActivity(
                CcpaActivity.newIntent(
                    context,
                    CcpaActivity.CcpaPage.POLICY, true, url
                )
            )
        }
    }

    private fun loadUrl(url: String? = null) {
        // A null or empty URL, for example when MLN_PRIVACY_POLICY is unset, launches nothing and
        // shows no message.
        if (!url.isNullOrEmpty()) {
            val intent = Intent("android.intent.action.VIEW").apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        }
    }


}
