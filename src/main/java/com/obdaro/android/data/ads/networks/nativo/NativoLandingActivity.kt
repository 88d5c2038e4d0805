package com.obdaro.android.data.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.newssynergy.farm.R
import net.nativo.sdk.ntvcore.NtvAdData
import org.json.JSONObject
import timber.log.Timber

/**
 * Handles the presentation of a Nativo Landing Page.
 * There are several types of [NtvAdData.NtvAdType]s, only Nativo Native & Nativo Click Out are handled in this class.
 * [NtvAdData] is deserialized from the JSON passed in the launching [Intent] in [.onCreate]
 * [.launchNativeLanding] creates a [NativoLandingFragment]
 * [.launchClickOutLanding] creates [ClickOutLandingFragment]
 *
 * @see NativoLandingFragment
 */
class NativoLandingActivity : AppCompatActivity() {

    private lateinit var adData: NtvAdData
    private lateinit var appBar: AppBarLayout
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativo_landing_page)
        // Ad data was passed in via the intent extras as JSON, re-initialize it using the safe initializer.
        val adJson = intent?.extras?.getString(EXTRA_AD_JSON)
            ?: throw IllegalStateException("Unable to start Nativo Landing Activity without ad data json.")
        // The ad travels as raw JSON in the intent extra and is parsed here; a missing extra
        // throws instead of opening an empty page.
        adData = NtvAdData.initWithAdContent(JSONObject(adJson))
        // Configure the action bar, it may be hidden later depending on the ad type
        toolbar = findViewById(R.id.toolbar)
        appBar = findViewById(R.id.appbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.title_sponsored)
        }
        // Launch the appropriate type of landing page based on ad data
        when (adData.adType) {
            NtvAdData.NtvAdType.CLICK_OUT -> launchClickOutLanding(adData)
            NtvAdData.NtvAdType.NATIVE -> launchNativeLanding(adData)
            else -> {
                // Any ad type other than click-out or native closes the activity without showing a
                // page.
                Timber.i("Found unknown adType ${adData.adType} when attempting to create landing activity")
                finish()
            }
        }
    }

    // Action bar navigation.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the home/up arrow, closes the activity rather than navigating
        // up the task stack.
        finish()
        return true
    }

    private fun launchNativeLanding(adData: NtvAdData) {
        // Native pages show the bar again because onCreate set it up before the ad type was known.
        supportActionBar?.show()
        appBar.visibility = View.VISIBLE
        // replace() means each launch swaps out any fragment already in root_view instead of
        // stacking on top of it.
        if (supportFragmentManager.findFragmentById(R.id.root_view) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.root_view, NativoLandingFragment.newFragment(adData))
                .commit()
        }
    }

    private fun launchClickOutLanding(adData: NtvAdData) {
        // Click-out pages hide both the action bar and its container so the web page fills the
        // screen.
        supportActionBar?.hide()
        appBar.visibility = View.GONE
        if (supportFragmentManager.findFragmentById(R.id.root_view) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.root_view, ClickOutLandingFragment.newInstance(adData))
                .commit()
        }
    }

    companion object {
        @JvmStatic
        val TAG: String = NativoLandingActivity::class.java.simpleName
        /**
         * The extra key is prefixed with the class name so it does not collide with other extras
         * in the intent.
         */
        private val EXTRA_AD_JSON = "$TAG.EXTRA_AD_JSON"

        /**
         * Creates an [Intent] for the ad data which the adData specified.
         *
         * @param context a context for which to create the [Intent] with
         * @param adData  the ad data to launch this activity with
         * @return an [Intent] specific for this Activity
         */
        @JvmStatic
        fun newIntent(context: Context, adData: NtvAdData): Intent {
            val intent = Intent(context, NativoLandingActivity::class.java)
            // The ad is sent as its raw JSON text, which onCreate turns back into NtvAdData.
            intent.putExtra(EXTRA_AD_JSON, adData.rawContent.toString())
            return intent
        }
    }
}
