/*
 * Shows one weather feature, either the radar or the forecast, for a channel named in the
 * launching intent. newIntent stores the feature as its enum name plus the channel id, and
 * onCreate parses them back. If either is missing or the name is unknown, onCreate shows a toast
 * and finishes. The chosen fragment is placed in the container, and the toolbar title is set to
 * match.
 */
package com.obdaro.android.ui.weather.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.weather.view.fragments.WeatherForecastFragment
import com.google.common.base.Optional
import com.newssynergy.farm.R

class WeatherFragmentActivity : CrossSubscribableActivity() {

    private lateinit var titleTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing && isExpiring) return

        setContentView(R.layout.wx_fragment_activity_layout)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        titleTextView = findViewById(R.id._title)
        AppStateManager.appThemeTinter.tintActivityWithWhiteBackground(this, toolbar)

        // valueOf throws for names that match no constant, and that exception becomes null. For
        // example, an extra of "MAP" gives null and leads to the toast-and-finish path below.
        val feature = intent.extras?.getString(EXTRA_FEATURE_TYPE)?.let {
            try { Feature.valueOf(it) } catch (e: IllegalArgumentException) { null }
        }
        val channelId = intent.extras?.getString(EXTRA_CHANNEL_ID)
        // Returning right after finish() stops the when block below from running with a null
        // feature or channel.
        if(feature == null || channelId == null) {
            Toast.makeText(this, R.string.weather_fragment_unable_to_open, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        when(feature) {
            Feature.RADAR -> showRadar(channelId)
            Feature.FORECAST -> showForecast(channelId)
        }
    }

    private fun showRadar(channelId: String) {
        // The radar fragment comes from the weather module's provider and not from a class in this
        // file; the title is set after the commit.
        val radarFragment = ModuleManager.weatherModule.radarProvider.newRadarFragment(channelId)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, radarFragment)
                .commit()
        titleTextView.text = getString(R.string.wx_current_radar)
    }

    private fun showForecast(channelId: String) {
        // Because channelId is non-null by this point, fromNullable always yields a present
        // Optional here.
        val forecastFragment = WeatherForecastFragment.newInstance(Optional.fromNullable(channelId))
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, forecastFragment)
                .commit()
        titleTextView.text = getString(R.string.wx_current_conditions)
    }

    enum class Feature{ RADAR, FORECAST }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Up is routed through onBackPressed, which finishes the activity; the item is then
            // still passed on to the superclass.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        private val TAG = WeatherFragmentActivity::class.java.simpleName
        /**
         * The keys are the class's simple name plus a suffix, for example
         * "WeatherFragmentActivity.EXTRA_FEATURE_TYPE". The same constants are used to write and
         * read, so the two sides match.
         */
        private val EXTRA_FEATURE_TYPE = WeatherFragmentActivity::class.java.simpleName + ".EXTRA_FEATURE_TYPE"
        private val EXTRA_CHANNEL_ID = WeatherFragmentActivity::class.java.simpleName + ".EXTRA_CHANNEL_ID"

        /**
         * The feature is stored by name, which is what Feature.valueOf in onCreate expects.
         */
        fun newIntent(context: Context, feature: Feature, channelId: String) = Intent(context, WeatherFragmentActivity::class.java).apply {
            putExtra(EXTRA_FEATURE_TYPE, feature.name)
            putExtra(EXTRA_CHANNEL_ID, channelId)
        }
    }
}
