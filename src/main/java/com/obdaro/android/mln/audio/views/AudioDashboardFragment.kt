/*
 * Shows a slide-in playback panel for a media session whose token is passed in through the
 * fragment arguments, and forwards its button and seek input to an AudioDashPresenter. The panel
 * can be opened or closed from an options-menu icon, from a tap on the click-out view, or by
 * dragging it upward. The presenter is attached only while the panel is shown and the fragment is
 * started, and it sends state back through the AudioDashPresenter.View callbacks. The token must
 * be read in onCreate before onActivityCreated builds the presenter, and onStart depends on that
 * presenter already existing.
 */
package com.obdaro.android.mln.audio.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.graphics.drawable.Drawable
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.android.ui.audio.view.listeners.AudioActivityLifecycleListener
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.utils.CustomColorManager
import com.ixrotor.android.mln.kotlin.extensions.findDrawable

class AudioDashboardFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioDashPresenter.View, View.OnTouchListener, AudioActivityLifecycleListener {

    /**
     * Holds the intended state, not the animation's progress: it changes as soon as an open or
     * close is asked for.
     */
    var isDashVisible = false
        private set
    private lateinit var optionsIcon: Drawable
    /**
     * Keeps the running slide animation so it can be cancelled before a new one starts, which
     * stops two animators from driving slideAmount at once.
     */
    private var visibleAnimation: ObjectAnimator? = null

    private lateinit var token: MediaSessionCompat.Token
    private lateinit var presenter: AudioDashPresenter
    private lateinit var dashboardView: AudioDashboardViewGroup
    private lateinit var clickOutView: View
    /**
     * Raw screen Y of the last ACTION_DOWN on the panel, or -1 when no drag is in progress.
     */
    private var initialTouchPoint: Float = -1f
    /**
     * Not null only while the user is moving the seek bar, and then it holds the position to show
     * instead of the playback position.
     */
    private var userSeeking: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token can come only from arguments, as newInstance sets them, so a fragment built
        // without them fails at once.
        token = arguments?.getParcelable(ARGS_SESSION_TOKEN) ?: throw IllegalStateException("Unable to create audio dashboard fragment without a token")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_audio_dashboard, container, false).also { root ->
            dashboardView = root.findViewById<View>(R.id.content_root) as? AudioDashboardViewGroup
                    ?: throw IllegalStateException(
                            "Unable to find view with id ${root.resources.getResourceEntryName(R.id.content_root)} " +
                                    "and type AudioDashboardViewGroup")
            dashboardView.setControlListener(this)
            dashboardView.setSeekBarListener(this)
            dashboardView.setOnTouchListener(this)

            clickOutView = root.findViewById(R.id.dash_click_out)
                    ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.dash_click_out)} and type View")
            clickOutView.setOnClickListener(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activityContext = requireActivity()
        // The icon is tinted once here and tinted again in onActivityResume. The color depends on
        // the host activity and on the inverted-tint build flag.
        optionsIcon = activityContext.findDrawable(R.drawable.ic_audio_dash).apply {
            if (activityContext is ViewCategoryActivity && !BuildConfig.APP_TINT_INVERTED) {
                colorFilter = CustomColorManager.tintFilter(-1)
            } else {
                val color = ContextCompat.getColor(activityContext, R.color.colorPrimary)
                colorFilter = CustomColorManager.tintFilter(color)
            }
        }
        // The presenter is built here and not in onCreate, because it needs the activity as well
        // as the token.
        presenter = AudioDashPresenter(MediaSessionInteractor.Impl(activityContext, token))
        if (activityContext is ViewCategoryActivity) {
            // Registering lets the host call onActivityResume, which tints the icon again.
            activityContext.setAudioActivityLifeCycleListener(this)
        }
    }

    override fun onActivityResume() {
        if (!BuildConfig.APP_TINT_INVERTED) {
            optionsIcon.colorFilter = CustomColorManager.tintFilter(-1)
        } else {
            val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            optionsIcon.colorFilter = CustomColorManager.tintFilter(color)
        }
    }

    override fun onStart() {
        super.onStart()
        // A hidden panel stays detached, so it gets no playback updates until toggleVisible or a
        // drag opens it.
        if (isDashVisible) {
            presenter.attachView(this)
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, Menu.NONE, 1, R.string.audio_dashboard)
                .setIcon(optionsIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is added without an id, so its title string is the only way to match it.
        return when (item.title) {
            getString(R.string.audio_dashboard) -> {
                toggleVisible()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean) {
        dashboardView.apply {
            setHasNext(hasNext)
            setHasPrevious(hasPrevious)
            when {
                isLoading -> setPlayModeLoading()
                isPlaying -> setPlayModePlaying()
                else -> setPlayModePaused()
            }
        }
    }

    override fun setTimeline(isEnabled: Boolean, isSeekable: Boolean) {
        dashboardView.setPositionEnabled(isEnabled)
    }

    override fun setPosition(positionMs: Int, durationMs: Int) {
        // While a drag is under way, the user's position wins. If the thumb is held at 30000 ms
        // and playback reports 12000 ms, the bar still shows 30000 ms.
        dashboardView.updatePosition(userSeeking ?: positionMs, durationMs)
    }

    override fun setMetadata(metadata: AudioMetadata?) {
        dashboardView.apply {
            setTitle(metadata?.title)
            setStationImage(metadata?.iconUrl)
            setAuthor(metadata?.description)
        }
    }

    /**
     * This does nothing if the activity does not implement DashboardHost.
     */
    override fun releaseSession() {
        (activity as? DashboardHost)?.onRemoveDashboard(this)
    }

    override fun onClick(view: View?) {
        when {
            // The click-out view covers the area outside the panel, so a tap there closes it. Any
            // click from a view not listed here throws.
            view?.id == clickOutView.id -> toggleVisible()
            view?.id == R.id.prevButton -> presenter.skipToPrevious()
            view?.id == R.id.playButton -> presenter.pausePlay()
            view?.id == R.id.nextButton -> presenter.skipToNext()
            else -> throw IllegalArgumentException("Received onClick for unknown view $view")
        }
    }

    fun toggleVisible() {
        // Flipping the flag before the animation starts lets a second toggle reverse a slide that
        // is only part done. The new animator starts from the current slideAmount.
        isDashVisible = !isDashVisible
        visibleAnimation?.cancel()
        createAnimator(isDashVisible).apply { start() }.also { visibleAnimation = it }

        if (isDashVisible) {
            presenter.attachView(this)
        } else {
            presenter.detachView()
        }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialTouchPoint = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    // Only upward drags move the panel, and by the distance dragged. A downward
                    // move snaps it back to the top.
                    event.rawY < initialTouchPoint -> dashboardView.translationY = -(initialTouchPoint - event.rawY)
                    else -> dashboardView.y = 0f
                }
            }
            MotionEvent.ACTION_UP -> {
                // The dashboard stays open unless dragged up by more than a twentieth of the screen height
                val allowedSwipeChange = resources.displayMetrics.heightPixels / 20
                // With a screen 2000 px high the allowance is 100 px. After a press at Y 800, a
                // release at 750 keeps the panel open, and a release at 650 closes it.
                val isVisible = event.rawY >= initialTouchPoint - allowedSwipeChange
                visibleAnimation?.cancel()
                createAnimator(isVisible).apply { start() }.also { visibleAnimation = it }
                // The presenter is attached or detached only when the state really changes, so a
                // drag that ends where it began does not attach it twice.
                if (isVisible != isDashVisible) {
                    if (isVisible) {
                        presenter.attachView(this)
                    } else {
                        presenter.detachView()
                    }
                }
                isDashVisible = isVisible
                initialTouchPoint = -1f
            }
        }
        // Every touch is consumed, so views behind the panel never receive it.
        return true
    }

    override fun onProgressChanged(view: SeekBar?, progress: Int, fromUser: Boolean) {
        // Position changes made by code are skipped. Only the user's drag updates userSeeking and
        // the presenter.
        if (fromUser) {
            userSeeking = progress
            presenter.onPositionChanged(progress)

        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {
        // The starting value is the thumb's current position, so a tap with no movement still
        // seeks there on release.
        userSeeking = dashboardView.seekPosition
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
        // -1 means no position was recorded, and then no seek is sent.
        val userSeekPosition = userSeeking ?: -1
        userSeeking = null
        if (userSeekPosition > -1) {
            presenter.seekTo(userSeekPosition)
        }
    }

    private fun createAnimator(isVisible: Boolean): ObjectAnimator {
        val end = if (isVisible) 1f else 0f
        // With only one value given, the animator runs from the view's current slideAmount to the
        // end value, so a cancelled slide continues smoothly.
        val animator = ObjectAnimator.ofFloat(dashboardView, "slideAmount", end).apply {
            duration = ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // The panel is shown at the start in both directions, and it is hidden only when a
                // closing slide ends.
                dashboardView.visibility = View.VISIBLE
                clickOutView.visibility = if (isVisible) View.VISIBLE else View.GONE
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!isVisible) {
                    dashboardView.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        return animator
    }

    /**
     * The host activity implements this to remove the fragment when the session is released.
     */
    interface DashboardHost {
        fun onRemoveDashboard(dashboard: AudioDashboardFragment)

    }

    companion object {
        private const val ARGS_SESSION_TOKEN = "AudioDashboardFragment.ARGS_SESSION_TOKEN"
        private const val ANIMATION_DURATION = 333L

        @JvmStatic
        fun newInstance(token: MediaSessionCompat.Token): AudioDashboardFragment {
            return AudioDashboardFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGS_SESSION_TOKEN, token)
                }
            }
        }
    }
}
