/*
 * An activity that shows three CCPA pages (policy, controls and request) as fragments swapped in
 * one container. Callers build its intent with newIntent, naming the first page by enum name and
 * optionally passing a URL that only the policy page receives. onCreate shows that first page
 * without a back stack entry. The policy and controls fragments call launchControls or
 * launchRequest through their Host interfaces, and each call replaces the page and pushes a back
 * stack entry. Up and back pop those entries before finishing. Page titles come from the
 * compliance module's CCPA config and are set again after a restore.
 */
package com.obdaro.android.ui.settings.views.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.views.fragment.CcpaControlsFragment
import com.obdaro.android.ui.settings.views.fragment.CcpaPolicyFragment
import com.obdaro.android.ui.settings.views.fragment.CcpaRequestFragment
import com.obdaro.android.ui.utils.CustomColorManager
import com.newssynergy.farm.R

/**
 * Implementing both Host interfaces is how the policy and controls fragments ask the activity to
 * open the next page.
 */
class CcpaActivity : AppCompatActivity(), CcpaPolicyFragment.Host, CcpaControlsFragment.Host {
    companion object {
        /**
         * TAG prefixes every extra key, so the keys are specific to this activity.
         */
        @JvmStatic
        val TAG: String = CcpaActivity::class.java.simpleName

        @JvmStatic
        val EXTRA_PAGE: String = "$TAG.EXTRA_PAGE"

        @JvmStatic
        val EXTRA_CAN_GO_BACK: String = "$TAG.EXTRA_CAN_GO_BACK"

        @JvmStatic
        val EXTRA_OVERRIDE_URL: String = "$TAG.EXTRA_OVERRIDE_URL"

        /**
         * The page travels as its enum name, e.g. CcpaPage.CONTROLS becomes "CONTROLS", which
         * initializeFragment matches as a string; the override URL extra is added only when
         * non-null, so onCreate otherwise reads null.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            openPage: CcpaPage,
            canGoBack: Boolean,
            overrideUrl: String? = null
        ) = Intent(
            context, CcpaActivity::class.java
        ).apply {
            overrideUrl?.let { putExtra(EXTRA_OVERRIDE_URL, it) }
            putExtra(EXTRA_PAGE, openPage.name)
            putExtra(EXTRA_CAN_GO_BACK, canGoBack)
        }
    }

    /**
     * Constant names must match the strings in initializeFragment; renaming one makes launching
     * that page throw.
     */
    enum class CcpaPage {
        POLICY,
        CONTROLS,
        REQUEST
    }

    private lateinit var toolBar: Toolbar
    /**
     * Read in onCreate before the first fragment is built, because the policy fragment is created
     * with it.
     */
    private var overrideUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all layout and fragment setup if the activity is already finishing.
        if (isFinishing) return
        setContentView(R.layout.activity_ccpa)
        toolBar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Launching without the page extra fails fast instead of showing an empty container.
        val initialPage = intent.getStringExtra(EXTRA_PAGE)
            ?: throw IllegalStateException("Unable to start CcpaActivity without a page string")
        val canGoBack = intent.getBooleanExtra(EXTRA_CAN_GO_BACK, false)
        overrideUrl = intent.getStringExtra(EXTRA_OVERRIDE_URL)
        // Only a fresh start builds a fragment; after recreation the fragment manager restores the
        // container's fragment, but the title set inside initializeFragment is not restored, hence
        // the branch below. This first page is not on the back stack, so popping it later returns
        // false.
        if (savedInstanceState == null) {
            val fragment = initializeFragment(initialPage, canGoBack)
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.activity_slide_in,
                    R.anim.no_fade_out,
                    0,
                    R.anim.activity_slide_out
                )
                .replace(R.id.fragment_container, fragment)
                .commit()
        } else when (supportFragmentManager.findFragmentById(R.id.fragment_container)) {
            // A restored page keeps its fragment; only its toolbar title is set again.
            is CcpaControlsFragment -> supportActionBar?.setTitle(ModuleManager.getComplianceModule().ccpaConfig.settingsText.controlSettingText)
            is CcpaRequestFragment -> supportActionBar?.setTitle(ModuleManager.getComplianceModule().ccpaConfig.requestText.pageTitle)
        }
        // Tinting runs after the title is set, on both the fresh and restored paths.
        CustomColorManager.tintSimpleToolbar(this, toolBar)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // Pops back to the previous CCPA page if there is one; on the first page nothing
                // pops and the activity finishes. The event is always consumed.
                if (!supportFragmentManager.popBackStackImmediate()) {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onBackPressed() {
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    /**
     * canGoBack keeps its default here; only the policy page uses it.
     */
    override fun launchControls() {
        val fragment = initializeFragment("CONTROLS")
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in,
                0,
                R.anim.no_fade_out,
                R.anim.activity_slide_out
            )
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("CONTROLS")
            .commit()
    }

    override fun launchRequest() {
        val fragment = initializeFragment("REQUEST")
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in,
                0,
                R.anim.no_fade_out,
                R.anim.activity_slide_out
            )
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("REQUEST")
            .commit()
    }

    /**
     * invalidateOptionsMenu makes the toolbar redraw with the new up indicator.
     */
    fun setBackIcon(@DrawableRes iconRes: Int) {
        supportActionBar?.setHomeAsUpIndicator(iconRes)
        invalidateOptionsMenu()
    }

    fun setPageTitle(title: String) {
        supportActionBar?.title = title
    }

    /**
     * Maps a page name to a new fragment and, as a side effect, sets the toolbar title for
     * controls and request; the policy page leaves the title untouched. Any other name throws
     * IllegalStateException.
     */
    private fun initializeFragment(page: String, canGoBack: Boolean = true): Fragment {
        val ccpaConfig = ModuleManager.getComplianceModule().ccpaConfig
        val appThemeTinter = AppStateManager.getAppThemeTinter()
        return when (page) {
            "POLICY" -> {
                CcpaPolicyFragment.newInstance(ccpaConfig, canGoBack, overrideUrl)
            }
            "CONTROLS" -> {
                supportActionBar?.setTitle(ccpaConfig.settingsText.controlSettingText)
                // The controls page gets the theme tinter's invertColor flag along with the
                // config.
                CcpaControlsFragment.newInstance(ccpaConfig, appThemeTinter.invertColor)
            }
            "REQUEST" -> {
                supportActionBar?.setTitle(ccpaConfig.requestText.pageTitle)
                CcpaRequestFragment.newInstance(ccpaConfig)
            }
            else -> throw IllegalStateException("How the fuck did you get here? Unknown initial page:$page")
        }
    }
}
