package com.obdaro.android.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes

/**
 * A seek bar with a label (android:text) before it and its value after it. android:max sets the
 * range.
 */
class LabeledSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val label = TextView(context)
    private val seekBar = SeekBar(context)
    private val valueView = TextView(context)
    private var listener: ((Int) -> Unit)? = null

    var progress: Int
        get() = seekBar.progress
        set(value) {
            seekBar.progress = value
        }

    var max: Int
        get() = seekBar.max
        set(value) {
            seekBar.max = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Attribute ids in ascending order, as obtainStyledAttributes requires.
        attrs.styledAttributes(context, intArrayOf(android.R.attr.max, android.R.attr.text)) {
            seekBar.max = getInt(0, seekBar.max)
            label.text = getText(1)
        }
        addView(label)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView)
        valueView.text = seekBar.progress.toString()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                valueView.text = progress.toString()
                listener?.invoke(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Called with each new value, whether the user or the code changed it.
     */
    fun setOnProgressChangedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }
}
