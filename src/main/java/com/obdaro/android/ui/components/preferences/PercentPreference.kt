/*
 * Stores a whole percent from 0 to 100 as an Int and exposes it as a 0..1 Float. On bind, the
 * SeekBar and label are cached. syncSeekBar pushes the stored value into them, and
 * onProgressChanged pulls bar changes back. The listener hears only when a drag ends.
 */
package com.obdaro.android.ui.components.preferences

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.wsi.mapsdk.R

class PercentPreference @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = R.attr.seekBarPreferenceStyle
) : Preference(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener {
  val config: PreferenceConfig = PreferenceConfig.from(context, attrs)
  private var internalValue: Int = 0
  private var textView: TextView? = null
  private var seekBar: SeekBar? = null
  var listener: OnPercentChangedListener? by WeakRef<OnPercentChangedListener?>(null)

  interface OnPercentChangedListener {
    fun onPercentChanged(preference: PercentPreference, percent: Float)
  }

  var value: Float
    get() {
      return internalValue / 100f
    }
    set(value) {
      // Truncates toward zero, so 0.257f stores 25 and reads back as 0.25f; no clamping happens
      // here.
      this.internalValue = (value * 100).toInt()
      syncSeekBar()
    }

  override fun onBindViewHolder(view: PreferenceViewHolder) {
    super.onBindViewHolder(view)
    config.configHolder(view)
    // Binding throws unless the layout provides both R.id.seekbar and R.id.seekbar_value.
    val bar = (view.findViewById(R.id.seekbar) as? SeekBar)
      ?: throw IllegalStateException("unable to bind percent preference to viewholder without a R.id.seekbar seekbar")
    textView = (view.findViewById(R.id.seekbar_value) as? TextView)
        ?: throw IllegalStateException("Unable to bind percent preference to viewholder without a R.id.seekbar_value text view")
    bar.max = 100
    bar.keyProgressIncrement = 1
    bar.setOnSeekBarChangeListener(this)
    seekBar = bar
    // The listener is already attached, so setting progress here can fire onProgressChanged, which
    // only writes the same value back.
    syncSeekBar()
  }

  override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
    // When restoring, the persisted Int wins, falling back to the default or 0; otherwise the
    // default is cast straight to Int.
    this.internalValue =
      if (restoreValue) getPersistedInt(defaultValue as? Int ?: 0)
      else defaultValue as Int
    syncSeekBar()
  }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
    // The XML default is an Int percent, for example 40 for 0.4.
    return a.getInt(index, 0)
  }

  /**
   * The SeekBar's value changed. Track it and refresh the label.
   */
  override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    // Runs for user drags and for programmatic progress changes, so the stored value follows the
    // bar.
    this.internalValue = progress;
    updateText()
  }

  /**
   * The user stopped dragging a SeekBar.
   */
  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    // Reports the 0..1 value once per finished drag, not on each step.
    listener?.onPercentChanged(this, value)
  }

  private fun syncSeekBar() {
    seekBar?.progress = internalValue
    updateText()
  }

  private fun updateText() {
    val text = context.getString(com.newssynergy.farm.R.string.percent_preference_format, internalValue)
    // Skips redundant text sets while dragging and does nothing before a view is bound.
    if (textView != null && text != textView!!.text) {
      textView!!.text = text;
    }
  }

  /** Unused */
  override fun onStartTrackingTouch(seekBar: SeekBar?) {
  }


}
