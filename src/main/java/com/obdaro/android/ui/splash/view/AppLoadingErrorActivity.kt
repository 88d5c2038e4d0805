/*
 * Shows the loading failure screen that AppLoadingActivity starts with an error count and a
 * message in its extras. Retry only finishes, which reveals the loading screen again. A long press
 * on the connection icon toggles a hidden debug panel holding the message, together with the
 * report button, which mails that message to a support address. The report button is also shown
 * outright after more than two errors, while the app-select button is always hidden.
 */
package com.obdaro.android.ui.splash.view

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ShareCompat
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import com.google.android.material.button.MaterialButton
import com.google.common.base.Preconditions
import com.newssynergy.farm.R

class AppLoadingErrorActivity : AppCompatActivity() {
    private lateinit var retryButton: MaterialButton
    private lateinit var selectButton: MaterialButton
    private lateinit var reportButton: MaterialButton
    private lateinit var wifiIcon: ImageView
    private lateinit var debugText: TextView
    private lateinit var debugTextContainer: View
    /**
     * Flipped by the icon's long press; it starts false, so the panel begins hidden.
     */
    private var showingDebugErrorText = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_loading_error)
        // A missing count reads as 0, which keeps the report button hidden.
        setupView(
            intent.getIntExtra(kErrorCount, 0),
            intent.getStringExtra(kErrorMessage)
        )
    }

    private fun setupView(errorCount: Int, errorMsg: String?) {
        val titleColor = resources.getColor(R.color.tintColor)
        val errorDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_network_connection_error)

        retryButton = findViewById(R.id.retry_button)
        selectButton = findViewById(R.id.select_app_button)
        reportButton = findViewById(R.id.report_issue_button)
        wifiIcon = findViewById(R.id.wifi_icon)
        debugText = findViewById(R.id.debug_text)
        debugTextContainer = findViewById(R.id.debug_text_scroller)

        // The text is filled even while hidden, so both the panel and the report mail carry it.
        debugText.text = errorMsg;

        retryButton.setOnClickListener { finish() }

        selectButton.setOnClickListener {
            startActivity(TesterLoginActivity.newIntent(it.context.applicationContext))
            finish()
        }

        reportButton.setOnClickListener {
            val debugText = debugText
            Preconditions.checkNotNull(debugText, "Failed to find DebugText dialog, did the layout change?")

            // Falls back to a fixed address when any exception comes from the settings lookup,
            // such as a missing key or unloaded app data.
            val emailAddress = try {
                AppStateManager.getAppData().settings.getSettingForKey("SUPPORT_EMAIL").get()
            } catch (e: Exception) {
                "help@support.example"
            }

            val text = debugText.text as String

            val intentBuilder = ShareCompat.IntentBuilder.from(this)
            intentBuilder
                .addEmailTo(emailAddress)
                .setType("message/rfc822")
                .setSubject(getString(R.string.app_start_support_title, "AgWeb", "v5.12.19"))
                .setText(text)
                .startChooser()
        }

        //this is hidden feature
        wifiIcon.setOnLongClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            showingDebugErrorText = !showingDebugErrorText
            setDebugTextState()
            true
        }

        // Applies the initial hidden state, which hides the report button; the error count below
        // then decides it.
        setDebugTextState()

        //hide report until we have more than 2 errors
        reportButton.visibility = if (errorCount > 2) View.VISIBLE else View.GONE

        //hide select app button
        selectButton.visibility = View.GONE

        //magic colorizing
        window.setStatusBarColor(titleColor)
        val drawable = errorDrawable!!
        // Tints the icon with the same theme color as the status bar.
        wifiIcon.setImageDrawable(AppThemeTinter.colorizeDrawable(drawable, titleColor))
    }

    /**
     * Sets icon dimming, panel visibility and report button visibility together; turning the panel
     * off hides the report button even when the error count had shown it.
     */
    private fun setDebugTextState() {
        if(showingDebugErrorText) {
            wifiIcon.alpha = 0.3f
            debugTextContainer.visibility = View.VISIBLE
            reportButton.visibility = View.VISIBLE
        } else {
            wifiIcon.alpha = 1.0f
            debugTextContainer.visibility = View.GONE
            reportButton.visibility = View.GONE
        }
    }
}
