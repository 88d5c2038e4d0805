/*
 * Hosts the photo gallery screen. onCreate reads a target MlnUri and a forSubcat flag from the
 * Intent that newIntent builds. It matches the URI's category and subcategory filters against the
 * categories in AppStateManager. Only when a subcategory matches does it install a
 * GalleryStreamFragment and set up an ad request; otherwise the activity finishes. The menu defers
 * to that fragment: share is shown only when the fragment's showShare() returns true, and tapping
 * share calls the fragment's share navigation.
 */
package com.obdaro.android.ui.gallery.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewStub
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.newssynergy.farm.R

class GalleryActivity : AudioEnabledActivity() {

    override fun getAudioFrameId() = R.id.audio_dash_frame

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.share)?.apply {
            // The share item is visible only when a fragment is found and returns exactly true, so
            // a missing fragment hides share.
            isVisible = getGalleryFragment()?.showShare() == true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The safe cast yields null when the container is empty or holds a fragment of another type.
     */
    private fun getGalleryFragment() =
        supportFragmentManager.findFragmentById(R.id.gallery_stream_fragment) as? GalleryStreamFragment

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.image_gallery_menu, menu)
        CustomColorManager.colorizeMenu(menu, ContextCompat.getColor(this, R.color.colorDarkScreenOnSurface))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home and share fall through to the super call below after being handled, while unknown
        // ids return super's result directly.
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.share -> getGalleryFragment()?.launchShareNavigation()
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    private var subcategory: Subcategory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before any layout is set when the activity is finishing or isExpiring is true, so
        // none of the setup below runs.
        if (isFinishing || isExpiring)
            return
        setContentView(R.layout.activity_gallery)
        // The toolbar lives in a ViewStub, so the lookup of R.id.toolbar on the next line only
        // succeeds after this inflate.
        findViewById<ViewStub>(R.id.toolbar_stub).inflate()
        findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
            toolbar.findView<TextView>(R.id._title).run {
                // Clearing the Toolbar's own title leaves the custom _title TextView as the only
                // visible title.
                toolbar.title = ""
                text = getString(R.string.photo_category_title)
            }
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
            }
            CustomColorManager.tintDarkScreen(this, toolbar)
        }
        isDarkMode = true
        val targetIntentUri: MlnUri? = intent.extras?.getSerializable(EXTRA_TARGET_URI) as? MlnUri

        // If either the extras bundle or this key is absent, the value defaults to true, matching
        // newIntent's default.
        val forSubcat: Boolean = intent.extras?.getBoolean(EXTRA_FOR_SUBCAT) ?: true

        // Each level takes the first category or subcategory whose filter returns exactly true, so
        // a null result counts as no match. A missing URI, a missing filter or no match leaves
        // subcategory null.
        targetIntentUri?.also { uri ->
            uri.categoryFilter?.also { categoryFilter ->
                AppStateManager.appData.content.categories.firstOrNull { categoryFilter.call(it) == true }?.also { category ->
                    uri.subcategoryFilter?.also { subCatFilter ->
                        category.subcategories.firstOrNull { subCatFilter.call(it) == true }?.also {
                            subcategory = it
                        }
                    }
                }

            }
        }
        // subcategory can only be set inside the targetIntentUri block above, so the !! below
        // cannot meet null. Inside apply, this is the Subcategory passed to AdTargeting.
        subcategory?.apply {
            supportFragmentManager.beginTransaction().replace(
                    R.id.gallery_stream_fragment,
                    GalleryStreamFragment.newInstance(targetIntentUri!!, forSubcat)
            ).commit()
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(this, AppStateManager.getDetectedLocation()))
        } ?: run {
            finish()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById(R.id.coordinator_layout)
    }

    companion object {
        /**
         * Both extra keys are prefixed with this tag.
         */
        private val TAG = "GalleryActivity"
        private val EXTRA_FOR_SUBCAT = "$TAG.EXTRA_FOR_SUBCAT"
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, forSubcat: Boolean = true) =
                Intent(context, GalleryActivity::class.java).apply {
                    putExtra(EXTRA_TARGET_URI, uri)
                    putExtra(EXTRA_FOR_SUBCAT, forSubcat)
                }
    }

}
