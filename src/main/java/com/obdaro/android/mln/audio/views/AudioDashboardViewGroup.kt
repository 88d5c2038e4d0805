/*
 * Lays out the audio dashboard controls and offers setters for its contents, along with listener
 * hooks for the three buttons and the seek bar. onFinishInflate looks up every child view, so each
 * setter and hook needs inflation to have finished; the lateinit fields throw before that. Sliding
 * is expressed as translationY relative to the panel's own height. Because height is 0 before
 * layout, onLayout reapplies slideAmount once a real height exists.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.squareup.picasso.Picasso
import java.util.concurrent.TimeUnit

/**
 * The audio dashboard panel: station image, title and author, a seek bar with the play time, and
 * previous / play-pause / next controls. It slides down from the top of its frame by
 * [slideAmount].
 */
class AudioDashboardViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Assigned once in onFinishInflate and never reassigned.
     */
    private lateinit var stationImage: ImageView
    private lateinit var titleView: TextView
    private lateinit var authorView: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var positionView: TextView
    private lateinit var prevButton: ImageButton
    private lateinit var playButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var loading: ProgressBar

    /**
     * 1 is fully shown, 0 fully hidden above the top edge. While the user drags the panel its
     * translation is the truth, so reading gives where the drag left it.
     */
    var slideAmount: Float = 0f
        get() = if (height > 0 && ViewCompat.isLaidOut(this)) 1f + translationY / height else field
        set(value) {
            // Stored so a value set before layout, when height is still 0, can be reapplied by
            // onLayout.
            field = value
            // For example, a value of 0.25 on a height of 400 gives a translationY of -300.
            // Reading that back gives 1 + (-300 / 400) = 0.25.
            translationY = -(1f - value) * height
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        stationImage = findView(R.id.dash_station_image)
        titleView = findView(R.id.dash_title)
        authorView = findView(R.id.dash_author)
        seekBar = findView(R.id.seek_bar)
        positionView = findView(R.id.dash_position)
        prevButton = findView(R.id.prevButton)
        playButton = findView(R.id.playButton)
        nextButton = findView(R.id.nextButton)
        loading = findView(R.id.dash_loading)

        // The control icons are white; on the dashboard they take the app's tint.
        val tint = ColorStateList.valueOf(AppStateManager.appThemeTinter.color)
        // Only the three control buttons are tinted; the seek bar and spinner keep their own
        // colours.
        listOf(prevButton, playButton, nextButton).forEach { ImageViewCompat.setImageTintList(it, tint) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The first layout gives the height the slide is measured in.
        if (changed) {
            // Assigning the value to itself runs the setter again, so translationY is recomputed
            // with the height just set by layout.
            slideAmount = slideAmount
        }
    }

    /**
     * In milliseconds, because updatePosition sets the bar's max to the duration in milliseconds.
     */
    val seekPosition: Int
        get() = seekBar.progress

    /**
     * One listener serves all three buttons, so it has to tell them apart by the clicked view.
     */
    fun setControlListener(listener: OnClickListener?) {
        prevButton.setOnClickListener(listener)
        playButton.setOnClickListener(listener)
        nextButton.setOnClickListener(listener)
    }

    fun setSeekBarListener(listener: SeekBar.OnSeekBarChangeListener?) {
        seekBar.setOnSeekBarChangeListener(listener)
    }

    fun setPositionEnabled(isEnabled: Boolean) {
        seekBar.isEnabled = isEnabled
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the
        // timeline toggles.
        positionView.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
    }

    fun updatePosition(positionMs: Int, durationMs: Int) {
        // Max is set before progress so the clamp uses the new range. A duration of 0 pins
        // progress to 0, and position 5,000 with duration 3,000 gives progress 3,000, while the
        // text still shows 0:05 / 0:03.
        seekBar.max = durationMs.coerceAtLeast(0)
        seekBar.progress = positionMs.coerceIn(0, seekBar.max)
        positionView.text = "${formatTime(positionMs)} / ${formatTime(durationMs)}"
    }

    fun setHasNext(hasNext: Boolean) = setControlEnabled(nextButton, hasNext)

    fun setHasPrevious(hasPrevious: Boolean) = setControlEnabled(prevButton, hasPrevious)

    fun setPlayModeLoading() {
        // The play button stays INVISIBLE so it keeps its space while the spinner covers the
        // loading state.
        playButton.visibility = View.INVISIBLE
        loading.visibility = View.VISIBLE
    }

    fun setPlayModePlaying() = setPlayButton(R.drawable.pause_white_48dp, R.string.cd_pause)

    fun setPlayModePaused() = setPlayButton(R.drawable.ic_video_play, R.string.cd_play)

    fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    fun setAuthor(author: String?) {
        authorView.bindOrHide(author) { text = it }
    }

    fun setStationImage(imageUrl: String?) {
        // A blank URL is passed on as null, the same as no image.
        stationImage.bindOrHide(imageUrl?.takeIf { it.isNotBlank() }) {
            Picasso.get().load(it).fit().centerCrop().into(this)
        }
    }

    private fun setPlayButton(iconId: Int, descriptionId: Int) {
        loading.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(iconId)
        playButton.contentDescription = context.getString(descriptionId)
    }

    private fun setControlEnabled(button: ImageButton, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons stay in place but are dimmed to 30 percent opacity.
        button.alpha = if (enabled) 1f else 0.3f
    }

    /**
     * Minutes and seconds, e.g. 83000 ms gives 1:23; an unknown (negative) time gives 0:00.
     */
    private fun formatTime(ms: Int): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(ms.coerceAtLeast(0).toLong())
        // Minutes do not wrap into hours: 3,725,000 ms is 3,725 s and gives 62:05.
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
