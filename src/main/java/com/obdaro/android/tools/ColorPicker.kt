/*
 * Keeps one opaque colour in step across three 0 to 255 sliders, a six-digit hex field and a
 * swatch. An edit on any control goes through applyColor, which then sets every other control
 * while isUpdating is raised, so their own listeners do not feed the change back in. setColor
 * seeds the dialog, and the set button passes the current colour to the listener given by
 * setListener.
 */
package com.obdaro.android.tools

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import com.obdaro.android.mln.databinding.DialogColorPickerBinding

/**
 * A dialog to pick an opaque colour with red, green and blue sliders or as six hex digits; the set
 * button hands the colour to the listener.
 */
class ColorPicker(context: Context) : Dialog(context) {
    private val binding = DialogColorPickerBinding.inflate(LayoutInflater.from(context))
    private var listener: OnColorSelected? = null
    private var color = Color.BLACK
    /**
     * True only while applyColor is writing to the controls, so the slider and text listeners skip
     * the changes it makes.
     */
    private var isUpdating = false

    init {
        setContentView(binding.root)
        with(binding) {
            listOf(pickerRedSeek, pickerGreenSeek, pickerBlueSeek).forEach { seek ->
                seek.max = 255
                seek.setOnProgressChangedListener {
                    if (!isUpdating) applyColor(Color.rgb(pickerRedSeek.progress, pickerGreenSeek.progress, pickerBlueSeek.progress))
                }
            }
            pickerHexEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Only a complete colour is taken; partial input leaves the colour as it was.
                    val rgb = s.toString().takeIf { it.length == 6 }?.toIntOrNull(16)
                    if (!isUpdating && rgb != null) applyColor(rgb, fromHex = true)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            pickerSetColor.setOnClickListener { listener?.onColorSelected(color) }
        }
    }

    fun setListener(listener: OnColorSelected): ColorPicker = apply { this.listener = listener }

    fun setColor(color: Int): ColorPicker = apply { applyColor(color) }

    private fun applyColor(rgb: Int, fromHex: Boolean = false) {
        // Alpha is always forced to 0xFF, whatever the input carried: 0x00FF8000 becomes
        // 0xFFFF8000.
        color = rgb or (0xFF shl 24)
        isUpdating = true
        with(binding) {
            pickerRedSeek.progress = Color.red(color)
            pickerGreenSeek.progress = Color.green(color)
            pickerBlueSeek.progress = Color.blue(color)
            // The hex field is not rewritten when the change came from it, so the user's typing
            // stays as it is. The mask drops alpha so that exactly six digits show: 0xFFFF8000
            // shows as FF8000.
            if (!fromHex) pickerHexEdit.setText(String.format("%06X", color and 0xFFFFFF))
            pickerSwatch.setBackgroundColor(color)
        }
        isUpdating = false
    }

    interface OnColorSelected {
        fun onColorSelected(color: Int)
    }
}
