/*
 * Runs a category screen. onCreate builds the toolbar and a scrollable tab strip bound to the
 * pager, then hands the uri from the intent to ViewCategoryNavPresenter. The presenter answers
 * through the CategoryView callbacks: configureForCategory fills the pager, and the not-found
 * callbacks fall back through ContentFallbackHandler. Each page selection updates the presenter's
 * target uri, resets the fullscreen manager for that subcategory and sets up the ad request. The
 * activity owns a FullscreenManager, which it hands to its pages through getSystemService and
 * which follows its start, stop and destroy.
 */
package com.obdaro.android.ui.category.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.databinding.CategoryviewerLayoutBinding
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.audio.view.listeners.AudioActivityLifecycleListener
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment
import com.obdaro.android.ui.category.view.utils.SubcategoryPagerAdapter
import com.obdaro.android.ui.category.viewmodel.ViewCategoryNavPresenter
import com.obdaro.android.ui.navigation.ContentFallbackHandler
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.fragment.FullscreeningFragment
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.material.tabs.TabLayout
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R
import timber.log.Timber

/**
 * Shows a category with one tab per subcategory, opened at the subcategory its uri names (the
 * first one when it names only the category). Each page is the fragment the subcategory's type
 * calls for.
 */
class ViewCategoryActivity : AudioEnabledActivity(), ViewCategoryNavPresenter.CategoryView {

    private lateinit var binding: CategoryviewerLayoutBinding
    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private val navPresenter = ViewCategoryNavPresenter()
    private var category: Category? = null
    private var pagerAdapter: SubcategoryPagerAdapter? = null
    private var fullscreenManager: FullscreenManager? = null
    /**
     * Held weakly, so the activity does not keep a fragment or an audio listener alive, and both
     * may read as null at any time.
     */
    private var shownFragment: SubcategoryBaseFragment? by WeakRef()
    private var audioLifecycleListener: AudioActivityLifecycleListener? by WeakRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup stops here for a finishing or expiring activity, so binding, toolbar and tabLayout
        // stay uninitialized.
        if (isFinishing || isExpiring) {
            return
        }
        binding = CategoryviewerLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The tabs sit in the app bar under the toolbar.
        val appBar = binding.toolbarStub.inflate() as ViewGroup
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tabLayout = TabLayout(this).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            // Binding the tabs to the pager makes them follow its adapter, so they fill in once
            // configureForCategory sets one.
            setupWithViewPager(binding.pager)
        }
        appBar.addView(tabLayout)
        CustomColorManager.tintToolbarWithTabs(this, toolbar, tabLayout)

        binding.pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onSubcategorySelected(position)
            }
        })
        // Created before the presenter gets the uri, so it already exists when
        // onSubcategorySelected resets it.
        fullscreenManager = FullscreenManager(this)

        // Without an MlnUri extra, as put there by newIntent, the screen has nothing to show and
        // finishes.
        val uri = intent.getSerializableExtra(EXTRA_URI) as? MlnUri ?: run {
            Timber.w("Started without a uri, finishing")
            finish()
            return
        }
        // The view is attached before setNavigation, so the presenter's answer, either
        // configureForCategory or a not-found callback, has a view to reach.
        navPresenter.attachView(this)
        navPresenter.setNavigation(uri)
    }

    override fun configureForCategory(category: Category, targetSubcategory: Subcategory) {
        this.category = category
        (toolbar.findViewById(R.id._title) as? TextView)?.text = category.name

        val subcategories = category.subcategories
        val adapter = SubcategoryPagerAdapter(this, supportFragmentManager, category.id, subcategories)
        pagerAdapter = adapter
        binding.pager.adapter = adapter
        // indexOf gives -1 when the target subcategory is not in the category's list;
        // coerceAtLeast turns that into 0, so the first tab opens.
        val targetIndex = subcategories.indexOf(targetSubcategory).coerceAtLeast(0)
        binding.pager.currentItem = targetIndex
        // Selecting the page it is already on reports no change, so the first page is set up here.
        onSubcategorySelected(targetIndex)
    }

    override fun onCategoryNotFound(viewUri: MlnUri) {
        Timber.w("No category for %s", viewUri)
        ContentFallbackHandler.handleMissingContent(this)
    }

    override fun onSubcategoryNotFound(viewUri: MlnUri) {
        Timber.w("No subcategory for %s", viewUri)
        ContentFallbackHandler.handleMissingContent(this)
    }

    private fun onSubcategorySelected(position: Int) {
        // Does nothing until configureForCategory has stored the category and the adapter, or when
        // the position has no subcategory.
        val category = category ?: return
        val subcategory = pagerAdapter?.getSubcategory(position) ?: return
        // Points the presenter at the tab now shown, as a uri of the category id and that
        // subcategory's id.
        navPresenter.updateTargetUri(MlnNavUri(category.id, subcategory.id))
        fullscreenManager?.reset(subcategory.id, false)
        configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation()))
    }

    /**
     * Called by the subcategory fragment that has just become visible.
     */
    fun setVisibleFragment(fragment: SubcategoryBaseFragment) {
        shownFragment = fragment
    }

    fun setAudioActivityLifeCycleListener(listener: AudioActivityLifecycleListener) {
        audioLifecycleListener = listener
    }

    override fun onResume() {
        super.onResume()
        audioLifecycleListener?.onActivityResume()
    }

    override fun onStart() {
        super.onStart()
        if (!isExpiring) {
            fullscreenManager?.restart()
        }
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        navPresenter.detachView()
        // Cleared after the presenter lets go of the view; once it is null, getSystemService falls
        // back to the platform's services.
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    /**
     * Hands out this activity's FullscreenManager under the fullscreen service name, so the video
     * pages can find it through their context.
     */
    override fun getSystemService(name: String): Any? {
        val manager = fullscreenManager
        // The manager is returned only under the fullscreen service name and only while it exists;
        // every other request goes to the platform as usual.
        return if (FullscreenManagerService.Util.SERVICE_NAME == name && manager != null) {
            manager
        } else super.getSystemService(name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes this screen rather than navigating to a parent activity.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // A page showing fullscreen video leaves fullscreen first.
        if ((shownFragment as? FullscreeningFragment)?.backPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout = binding.contentLayout

    override fun getAudioFrameId(): Int? = R.id.audio_dash_frame

    companion object {
        private const val TAG = "ViewCategoryActivity"
        /**
         * Prefixed with the class name, so the key is unlikely to clash with other extras in the
         * intent.
         */
        private const val EXTRA_URI = "$TAG.EXTRA_URI"

        /**
         * Builds the intent that onCreate reads; the uri travels as a Serializable extra and is
         * read back with getSerializableExtra.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, ViewCategoryActivity::class.java).putExtra(EXTRA_URI, uri)
    }
}
