/*
 * Hosts the settings screens. onCreate inflates the layout, puts a Compose toolbar into it and
 * builds a presenter. On a fresh start it picks which fragment to show from an intent extra. The
 * companion builds launch intents: settingsIntent stores a SettingType tag in that extra, and
 * initializeFragment maps the tag back to a fragment class. The toolbar back button, the system
 * back key and the home item all pop the fragment back stack first, and leave the activity only
 * when there was nothing to pop.
 */
package com.obdaro.android.ui.settings.views.activity

import com.obdaro.android.mln.application.CrossSubscribableActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.viewmodel.SettingsPresenter
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.settings.views.fragment.ComposableSettingsFragment
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.composables.CustomToolbar
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(CrossSubscribableActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {
    private val viewModel: SettingsViewModel by viewModels()
    private lateinit var toolbar: ComposeView
    private lateinit var settingsPresenter: SettingsPresenter
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view or presenter setup when the activity is already finishing, so
        // toolbar and settingsPresenter stay uninitialized in that case.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_settings)
        toolbar = findViewById(R.id.settings_toolbar)
        // Ties the toolbar's composition to the view tree's lifecycle, so it is disposed when that
        // lifecycle is destroyed.
        toolbar.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        toolbar.setContent {
            IxroTorTheme {
                CustomToolbar(
                    stringResource(id = R.string.settings_menu),
                    onBackButtonClick = { onBackPressed() },
                    elevation = 0.dp
                )
            }
        }
        CustomColorManager.tintStatusBar(this, false)
        settingsPresenter = SettingsPresenter(
            AppStateManager.appData.settings,
            ModuleManager.pushModule,
            ModuleManager.weatherModule,
            ModuleManager.complianceModule,
            MLNSession.getExistingInstance(this).inDebugMode()
        )
        // On recreation the fragment manager restores the fragment it already holds, so the
        // fragment is added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            // Fall back to the main settings screen when no fragment was requested
            initializeFragment(intent?.getStringExtra(EXTRA_LAUNCH_FRAGMENT).let { if (Strings.isNullOrEmpty(it)) FRAGMENT_BETTER_SETTINGS else it!! })
        }
        // Runs on every onCreate that gets past the finishing check, including recreations.
        viewModel.trackEvent(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // popBackStackImmediate returns false when the stack is empty, and only then is
                // the activity finished.
                if (!supportFragmentManager.popBackStackImmediate()) {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    /**
     * Unknown tags leave fragment null, and checkState then throws IllegalStateException. For
     * example, settingsIntent(ctx, TEST_APP) sends "SettingsActivity.FRAGMENT_ADVANCED_SETTINGS",
     * which yields AdvancedSettingsFragment.
     */
    private fun initializeFragment(fragmentTag: String) {
        val fragmentManager = supportFragmentManager
        val fragment: Fragment? =
            if (FRAGMENT_BETTER_SETTINGS == fragmentTag) {
                ComposableSettingsFragment()
            } else if (FRAGMENT_ADVANCED_SETTINGS == fragmentTag) {
                AdvancedSettingsFragment()
            } else  {
                null
            }
        Preconditions.checkState(fragment != null, "Unsupported settings fragment tag $fragmentTag")
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The transaction is not added to the back stack, so back from the first fragment exits
        // instead of showing an empty container.
        fragmentTransaction.replace(
            R.id.fragment_container,
            fragment!!,
            fragmentTag
        ).commit()
    }

    /**
     * Public mapping from a screen choice to the private tag that initializeFragment compares
     * against.
     */
    enum class SettingType(val tag: String) {
        BETTER_SETTINGS(FRAGMENT_BETTER_SETTINGS),
        TEST_APP(FRAGMENT_ADVANCED_SETTINGS)
    }

    companion object {
        val TAG: String = "SettingsActivity"
        private val FRAGMENT_BETTER_SETTINGS =
            TAG + "FRAGMENT_BETTER_SETTINGS"
        private val FRAGMENT_ADVANCED_SETTINGS =
            TAG + ".FRAGMENT_ADVANCED_SETTINGS"
        private val EXTRA_LAUNCH_FRAGMENT = TAG + ".EXTRA_LAUNCH_FRAGMENT"

        /**
         * Carries no extra, so onCreate falls back to the better-settings fragment.
         */
        fun getLaunchIntent(context: Context?): Intent {
            return Intent(context, SettingsActivity::class.java)
        }

        fun settingsIntent(context: Context?, type: SettingType): Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            intent.putExtra(EXTRA_LAUNCH_FRAGMENT, type.tag)
            return intent
        }
    }
}
