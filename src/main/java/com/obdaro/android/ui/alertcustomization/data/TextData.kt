/*
 * Holds a styled text item for a stream adapter, with optional text color, background color and
 * size that stay null when not given.
 */
package com.obdaro.android.ui.alertcustomization.data

import android.text.SpannableString
import androidx.annotation.ColorInt
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.util.Random

data class TextData(private val text: SpannableString,
                    @ColorInt private val textColor: Int? = null,
                    @ColorInt private val backgroundColor: Int? = null,
                    private val textSize: Int? = null) : StreamData {

    /**
     * The id joins the text with a new random number on every read, so it differs between reads
     * even on the same instance.
     */
    override val id get() = "$text.${Random().nextInt()}"

    fun getText() = text

    fun getTextColor() = textColor

    fun getBackgroundColor() = backgroundColor

    fun getTextSize() = textSize

}
