/*
 * Holds the system splash screen while SplashViewModel loads the app, and receives its results
 * through public methods on this activity, which startAppInitialization is given. onCreate reads
 * an optional referring intent and plants the trace logger. Each resume restarts initialization
 * and each pause drops its subscriptions. When loading ends, launchApp either shows onboarding
 * first, whose result calls launchApp again, or starts the referring intent, records the open and
 * finishes. navigateToErrorScreen instead opens the error screen with a message and an error
 * count.
 */
package com.obdaro.android.ui.splash.view

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.obdaro.android.di.AdModule
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.utils.ArticleTemplate
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.obdaro.android.ui.onboarding.views.OnboardingIsModalData
import com.obdaro.android.ui.splash.viewmodel.SplashViewModel
import com.obdaro.android.ui.utils.CustomCookieManager
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
class AppLoadingActivity : Hilt_AppLoadingActivity() {

    companion object {
        /**
         * Wraps an optional intent that launchApp starts once loading completes; without one,
         * launchApp starts nothing and only finishes.
         */
        @JvmStatic
        fun newIntent(context: Context, referringIntent: Intent? = null): Intent {
            val intent = Intent(context, AppLoadingActivity::class.java)
            if (referringIntent != null) intent.putExtra(kExtraReferringIntent, referringIntent)
            return intent
        }
    }

    private val viewModel: SplashViewModel by viewModels()
    /**
     * Stays null until onCreate sets it, and launchApp force-unwraps it, so launchApp must only
     * run after onCreate.
     */
    private var referIntentOptional: Optional<Intent>? = null
    // Once the warm welcome is over, the app launches as it would have without it.
    private val onboarding = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { launchApp() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        referIntentOptional = Optional.fromNullable(intent.getParcelableExtra<Intent>(kExtraReferringIntent))
        viewModel.plantTimberLogHelper()

        // The condition always returns true, so the splash is held until this activity leaves the
        // screen.
        splashScreen.setKeepOnScreenCondition { true }
    }

    override fun onResume() {
        super.onResume()
        // Initialization restarts on every resume because onPause drops the loading subscriptions;
        // after the onboarding's result the app is already launched.
        if (!isFinishing) viewModel.startAppInitialization(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.clearLoadingSubscriptions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with plantTimberLogHelper in onCreate, so the logger lives exactly as long as this
        // activity.
        viewModel.stopTimberLogHelper()
    }

    fun launchApp() {
        // The warm welcome comes first when one of its pages is due; its result launches the app.
        if (OnboardingActivity.isDue(this)) {
            onboarding.launch(OnboardingIsModalData.newIntent(this))
            return
        }
        MLNSession.getExistingInstance(this).apply {
            recordEvent(eventFactory.createInternalEvent(
                "AppLoadingActivity",
                "Loading complete, launching app"
            ))
        }

        val launchIntentsBuilder = ImmutableList.builder<Intent>()
        if (referIntentOptional!!.isPresent) {
            launchIntentsBuilder.add(referIntentOptional!!.get())
        }

        val sharedPreferences = AppStateManager.getSharedPreferences(this)
        val launchIntents = launchIntentsBuilder.build()

        // With no referring intent, nothing is started here and the activity just finishes below.
        if (launchIntents.size == 1) {
            startActivity(launchIntents[0])
        } else if (launchIntents.size > 1) {
            MlnUriIntents.launchIntents(this, launchIntents)
        }

        CustomCookieManager.loadCookiesState(this)
        Persistence.incrementAppOpenCount(sharedPreferences)
        // RESULT_OK reports success to any caller that started this activity for a result.
        setResult(RESULT_OK)
        finish()
        // Called after finish so the closing animation becomes a fade-in of the next screen.
        overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out)
    }

    fun navigateToErrorScreen(builder: StringBuilder, appErrorCount: Int) {
        // Does nothing once the activity is finishing, for example after launchApp has run.
        if (isFinishing) return

        // The error screen shows its report button only when this count exceeds 2.
        val errorIntent = Intent(this, AppLoadingErrorActivity::class.java).apply {
            putExtra(kErrorCount, appErrorCount)
            putExtra(kErrorMessage, builder.toString())
        }

        // This activity stays underneath; the error screen's retry only finishes, returning here,
        // so onResume restarts initialization.
        startActivity(errorIntent)
    }

    /**
     * The prime and apply methods only forward loaded values to the app-wide managers, where they
     * outlive this activity.
     */
    fun primeArticleTemplate(template: ArticleTemplate) {
        AppStateManager.setArticleTemplate(template)
    }

    fun applyWeatherModule(weatherModule: WeatherModule) {
        ModuleManager.setWeatherModule(weatherModule)
    }

    fun applyPushModule(module: PushModule) {
        ModuleManager.setPushModule(module)
    }

    fun applyAdModule(adModule: AdModule) {
        ModuleManager.setAdModule(adModule)
    }

    fun applyHomeScreenModule(module: HomeScreenModule) {
        ModuleManager.setHomeScreenModule(module)
    }

    fun applyComplianceModule(module: ComplianceModule) {
        ModuleManager.setComplianceModule(module)
    }
}
