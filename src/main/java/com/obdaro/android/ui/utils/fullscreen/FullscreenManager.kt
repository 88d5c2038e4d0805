package com.obdaro.android.ui.utils.fullscreen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.logName
import timber.log.Timber

/**
 * A class to keep fullscreen state in check.
 *
 * Instances will be created for each screen. [reset] must be called with a particular
 * subcategory id to enable. Calls to [reset], [stop] and [restart] should be made from within the owning
 * activity's lifecycle so the owning activity is alive.
 *
 * Any interaction between components must go through this class to keep state in sync.
 */
class FullscreenManager(
        activity: Activity
) : FullscreenManagerService {

    /**
     * Held weakly so this manager does not keep a destroyed activity alive; reads return null once
     * it is gone.
     */
    private val activityRef by WeakRef(activity)

    private var owningSubcatId: String? = null
    private var stopState: StoppedState? = null
    private var orientationListener: OrientationEventListener? = null
    private var pinnedView: PinnedView? = null
    private var isScreenWoke: Boolean = false
    private var fullscreen: Boolean = false
    private var saveUiFlags = 0
    /**
     * Starts locked so every request through getActivity is rejected until reset is called.
     */
    private var isLocked: Boolean = true

    /**
     * Reset this manager to a pending [subcatId] that needs to provide a [locked] value.
     * When unlocked and [startWithSensor] is true, rotation follows the user's setting,
     * otherwise it uses a portrait orientation.
     */
    fun reset(subcatId: String, locked: Boolean, startWithSensor: Boolean? = null) {
        Timber.i("Resetting manager to subcat %s, locked = %s", subcatId, locked)
        // Unlocks and takes ownership before the cleanup calls, because those calls go through
        // getActivity and would be ignored otherwise.
        isLocked = false
        owningSubcatId = subcatId
        stopState = null

        Timber.d("Resetting window manager")
        clearPinnedDecorView(subcatId)
        setFullscreenUiFlags(subcatId, false)
        keepScreenOn(subcatId, false)

        val activity = activityRef

        // With no activity the manager falls back to unowned and locked, so later requests are
        // refused.
        if (activity == null) {
            Timber.w("manager reset after activity was destroyed")
            owningSubcatId = null
            isLocked = true
        } else if (locked || startWithSensor != true) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    /**
     * Turns off this state manager for the currently owning subcategory, allowing a new request to
     * pick up control of the UI. The currently active subcategory should be quiesced around the
     * time this method is called to prevent another actor from toggling UI elements in the
     * manager before it is restarted.
     */
    fun stop() {
        Timber.i("Stopping manager with owningSubcat = %s", owningSubcatId)

        // Snapshot is taken before clearing, since the clear calls reset fullscreen, wake state
        // and the pinned view.
        owningSubcatId?.let { subcatId ->
            stopState = StoppedState(
                    subcatId,
                    fullscreen,
                    isScreenWoke,
                    pinnedView?.view
            )
            clearPinnedDecorView(subcatId)
            setFullscreenUiFlags(subcatId, false)
            keepScreenOn(subcatId, false)
        }

        orientationListener?.disable()
        // Ownership is dropped last so the cleanup calls above still pass the owner check.
        owningSubcatId = null
    }

    /**
     * Restarts this window manager from a previous call to [stop]. This method should be called
     * from the currently active owning subcategory to restore any state that was present prior to
     * losing focus.
     */
    fun restart() {
        Timber.i("Restarting manager savedState=%s", stopState)

        // Ownership is restored first so the following calls pass the owner check; the saved state
        // is kept and can be replayed again.
        stopState?.let { (subcatId, fullscreen, screenOn, pinnedView) ->
            owningSubcatId = subcatId
            setFullscreenUiFlags(subcatId, fullscreen)
            keepScreenOn(subcatId, screenOn)

            if (pinnedView != null) {
                pinViewToDecor(subcatId, pinnedView)
            }
        }

        orientationListener?.enable()
    }

    /**
     * Totally clears this class from being interpreted by any activity, useful in avoiding leaks
     * when the holding activity/framework is destroyed.
     */
    fun clear() {
        stop()
        orientationListener = null
    }

    override val isEnabled: Boolean
        get() = activityRef != null && !isLocked

    override val isFullscreen: Boolean
        get() = fullscreen

    override val orientation: Int
        get() = activityRef?.let(this::getOrientation) ?: 0

    override fun canAutoPlay(subcatId: String): Boolean {
        // Only the owning subcategory may auto-play; a stopped manager has no owner and allows
        // none.
        return owningSubcatId == subcatId
    }

    override fun forcePortraitTillRotate(subcatId: String) {
        val activity = getActivity(
                subcatId,
                "forcePortraitTillRotate"
        ) ?: return

        when (getOrientation(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
            }
            else -> {
                // Reuses an existing listener so repeated calls do not stack sensor listeners.
                orientationListener = orientationListener ?: object : OrientationEventListener(activity, SensorManager
                        .SENSOR_DELAY_NORMAL) {
                    override fun onOrientationChanged(orientation: Int) {
                        // Readings within 10 degrees of upright (351 to 359 or 0 to 9) release the
                        // portrait lock and the listener removes itself; other readings keep
                        // waiting.
                        if (orientation == ORIENTATION_UNKNOWN || (10 <= orientation && orientation < 351)) {
                            // do nothing
                        } else {
                            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            disable()
                            orientationListener = null
                        }
                    }
                }
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                orientationListener?.enable()
            }
        }
    }

    override fun useRotationSensors(subcatId: String, useSensor: Boolean) {
        val activity = getActivity(
                subcatId,
                "useRotationSensors($useSensor)"
        ) ?: return

        // Any pending portrait-till-rotate listener is dropped so it cannot override the
        // orientation chosen here.
        orientationListener?.disable()
        orientationListener = null

        activity.requestedOrientation = if (useSensor) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    }

    override fun setFullscreenUiFlags(subcatId: String, fullscreen: Boolean) {
        val activity = getActivity(
                subcatId,
                "setFullscreenUiFlags($fullscreen)"
        ) ?: return

        when (fullscreen) {
            true -> activity.window.decorView.run {
                // Remembers the previous flags so leaving fullscreen can restore them.
                if (!this@FullscreenManager.fullscreen) saveUiFlags = systemUiVisibility
                systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
            // When already fullscreen this branch is skipped for a false request, so the saved
            // flags are restored only when actually leaving fullscreen.
            this.fullscreen -> Timber.d("Ignoring request to change fullscreen to same value")
            false -> activity.window.decorView.run {
                systemUiVisibility = saveUiFlags
                saveUiFlags = 0
            }
        }

        this.fullscreen = fullscreen
    }

    override fun pinViewToDecor(subcatId: String, view: View) {
        val activity = getActivity(
                subcatId,
                "pinViewToDecor"
        ) ?: return

        // Re-pinning the same view would remove and re-add it and overwrite the remembered parent
        // with the decor view.
        if (pinnedView?.view == view) {
            Timber.i("Ignoring request to pin the same view back to the decorView")
            return
        }

        // Only one view is pinned at a time; the previous one goes back to its parent first.
        if (pinnedView != null) {
            clearPinnedDecorView(subcatId)
        }

        (activity.window.decorView as ViewGroup).run {
            // remember the previous parent so the view can be restored later
            val parent = view.parent as? ViewGroup
            // A view must be detached before addView, which otherwise throws for a view that
            // already has a parent.
            parent?.removeView(view)
            addView(view)
            pinnedView = PinnedView(view, parent)

            Timber.i("Pinned view ${view.logName()} -> ${parent.logName()}")
        }
    }

    override fun clearPinnedDecorView(subcatId: String) {
        getActivity(
                subcatId,
                "clearPinnedDecorView"
        ) ?: return

        val pinnedView = pinnedView
        Timber.i("clearing pinned view ${pinnedView?.view?.logName()} -> ${pinnedView?.parent?.logName()}")

        // Detaches from wherever the view now sits and returns it to the parent it had when
        // pinned, if any.
        pinnedView?.run {
            val view = view
            val parent = parent

            (view.parent as? ViewGroup)?.removeView(view)
            parent?.addView(view)
        }

        this.pinnedView = null
    }

    override fun keepScreenOn(subcatId: String, screenOn: Boolean) {
        val activity = getActivity(
                subcatId,
                "keepScreenOn($screenOn)"
        ) ?: return

        val window = activity.window

        when (screenOn) {
            // Matched first, so an unchanged request touches no window flags.
            isScreenWoke -> Timber.d("Ignoring request to keep screen in current wake state: woke:$isScreenWoke")
            true -> window.addFlags(FLAG_KEEP_SCREEN_ON)
            false -> window.clearFlags(FLAG_KEEP_SCREEN_ON)
        }.also {
            isScreenWoke = screenOn
        }
    }

    /**
     * Returns the activity only when unlocked, the caller owns the manager, and the activity is
     * still alive; every UI change is gated by this.
     */
    private fun getActivity(subcatId: String, request: String): Activity? {
        val activity = activityRef
        Timber.v("Method called %s for %s (owning=$owningSubcatId)", request, subcatId)


        val activitySafe = when {
            isLocked -> {
                Timber.d("Unable to %s on locked SubcatWindowManager", request)
                null
            }
            subcatId != owningSubcatId -> {
                Timber.d("Ignoring request with invalid subcategory id")
                null
            }
            activity == null -> {
                Timber.w("Unable to %s on DEAD SubcatWindowManager", request)
                null
            }
            else -> activity
        }

        return activitySafe
    }

    private fun getOrientation(activity: Activity): Int {
        return activity.resources.configuration.orientation
    }

    /**
     * Class wrapper for holding the view to pin to the decor view
     * [PinnedView.parent] references a ViewGroup that the provided
     * view was previously attached to and will be used to restore
     * the view when [clearPinnedDecorView] is called.
     */
    private data class PinnedView(val view: View, val parent: ViewGroup?)

    /**
     * Class wrapper for holding the decorView state just prior to a
     * call to [stop].
     */
    private data class StoppedState(
            val subcatId: String,
            val fullscreen: Boolean,
            val screenOn: Boolean,
            val pinnedView: View?
    )


}
