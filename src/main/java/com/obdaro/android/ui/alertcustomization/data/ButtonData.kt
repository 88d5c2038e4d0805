/*
 * A button item for a stream adapter, holding a label, a purpose and a position; its id joins the
 * purpose name and index, and the factory builds the enable-push button from a string resource.
 */
package com.obdaro.android.ui.alertcustomization.data

import android.content.Context
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.newssynergy.farm.R

data class ButtonData(val text: String,
                      val purpose: Purpose,
                      val index: Int) : StreamData {

    override val id get() = "${purpose.name}.$index"

    enum class Purpose {
        ENABLE_PUSH
    }

    companion object {
        @JvmStatic
        fun getPushButton(context: Context, index: Int) : ButtonData {
            val text = context.getString(R.string.button_push_enable_text)
            return ButtonData(text, Purpose.ENABLE_PUSH, index)
        }
    }
}
