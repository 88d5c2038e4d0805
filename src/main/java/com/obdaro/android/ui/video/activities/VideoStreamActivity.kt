/*
 * Hosts a video stream whose content is chosen by an MlnUri passed in the launching Intent.
 * newIntent stores the URI and an autoplay flag as extras. onCreate reads them, builds a
 * VideoListFragment, and finds the matching subcategory in the app data. That subcategory sets up
 * a FullscreenManager and ad targeting, and the activity finishes early if the URI or subcategory
 * is missing. The PlayerActivity calls are forwarded to the fragment, and the lifecycle callbacks
 * start, stop and clear the fullscreen manager.
 */
package com.obdaro.android.ui.video.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.utils.fullscreen.FullscreenManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.fragment.VideoListFragment
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.newssynergy.farm.R

import kotlin.jvm.JvmStatic

/**
 * Activity that shows a stream of videos.
 */
class VideoStreamActivity : AudioEnabledActivity(), PlayerActivity {

    private val STREAM_TAG = "stream"

    lateinit var toolbar: Toolbar


    /**
     * Stays null until onCreate finds a subcategory, and is set back to null in onDestroy, so
     * every use goes through a safe call.
     */
    private var fullscreenManager: FullscreenManager? = null


    /**
     * Set in onCreate before the subcategory check; every player navigation method forwards to it.
     */
    lateinit var streamFrag: VideoListFragment


    override fun getAudioFrameId(): Int? {
        return R.id.audio_dash_frame
    }


    override fun getAutoPlay(): Boolean = streamFrag.autoPlay


    override fun returnToStream(fragTag: String) {
        streamFrag.returnToStream(fragTag)
    }

    override fun next() {
        streamFrag.next()
    }

    override fun previous() {
        streamFrag.previous()
    }

    private var subcategory: Subcategory? = null

    /**
     * A lookup through this activity's Context with the fullscreen service name returns this
     * manager while it exists; other names, or a null manager, fall back to the normal system
     * lookup.
     */
    override fun getSystemService(name: String): Any? {
        val manager = fullscreenManager
        return if (FullscreenManagerService.Util.SERVICE_NAME == name && manager != null) {
            manager
        } else super.getSystemService(name)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_stream)
        val toolbarStub: View = findViewById(R.id.toolbar_stub)
        (toolbarStub as ViewStub).inflate()
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)
        val title: TextView = toolbar.findViewById<View>(R.id._title) as? TextView
                ?: throw IllegalStateException("Unable to find view with id "
                + toolbar.resources.getResourceEntryName(R.id._title) + " and type TextView")
        title.text = getString(R.string.video_stream_activity_title)
        // Clears the default title so only the custom TextView shows text.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        AppThemeTinter.colorizeToolbar(toolbar, null, -1, -1, this)

        isDarkMode = true
        val extras = intent.extras
        // A missing or non-MlnUri extra ends the activity here, skipping all later setup.
        val targetFilter: MlnUri = extras?.getSerializable(EXTRA_TARGET_URI) as? MlnUri ?: run {
            finish()
            return
        }

        // Falls back to false when there are no extras or no such key.
        val playFirstVideo = intent.extras?.getBoolean(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE, false) ?: false

        streamFrag = VideoListFragment.newInstance(targetFilter, playFirstVideo)
        if (targetFilter.categoryFilter != null) {
            // Takes the first category whose filter returns true, and a null filter result counts
            // as no match; subcategories are searched only inside that one category.
            val cat = AppStateManager.appData.content.categories.firstOrNull { category -> targetFilter.categoryFilter?.call(category) ?: false }
            if (cat != null && targetFilter.subcategoryFilter != null) {
                subcategory = cat.subcategories.firstOrNull { subcategory ->
                    targetFilter.subcategoryFilter?.call(subcategory) ?: false
                }
            }
        }
        // If either filter is null or nothing matched, subcategory stays null and the activity
        // finishes before the fragment is attached or ads are configured.
        val sub = subcategory ?: run {
            finish()

            return
        }
        val manager = FullscreenManager(this)
        // Both calls are keyed by the subcategory id, and the manager is published to
        // getSystemService only after it is configured.
        manager.reset(sub.id, false)
        manager.setFullscreenUiFlags(sub.id, true)

        fullscreenManager = manager

        // Replace swaps out any fragment already in the container and tags this one with
        // STREAM_TAG.
        supportFragmentManager.beginTransaction().replace(R.id.container, streamFrag, STREAM_TAG).commit()
        configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(sub, AppStateManager.getDetectedLocation()))


    }

    override fun onStart() {
        super.onStart()
        if (!isExpiring) {
            // Does nothing when onCreate finished early, because the manager is still null.
            fullscreenManager?.restart()
        }
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }


    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to handle back, and the default behavior runs only
        // when it returns false.
        if (!streamFrag.backPressed()) {
            super.onBackPressed()
        }

    }

    companion object {

        private val TAG = VideoStreamActivity::class.java.simpleName
        /**
         * Keys are prefixed with the class simple name, giving for example
         * "VideoStreamActivity.EXTRA_TARGET_URI".
         */
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        private val EXTRA_PLAY_FIRST_VIDEO_OVERRIDE = "$TAG.EXTRA_PLAY_FIRST_VIDEO_OVERRIDE"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, playFirstVideoOverride: Boolean) =
                Intent(context, VideoStreamActivity::class.java).apply{
                    putExtra(EXTRA_TARGET_URI, uri)
                    putExtra(EXTRA_PLAY_FIRST_VIDEO_OVERRIDE, playFirstVideoOverride)
        }
    }

    /**
     * Ads are placed into the layout's coordinator view.
     */
    override fun findAdContainerView(): CoordinatorLayout = findViewById(R.id.coordinator_layout)
}
