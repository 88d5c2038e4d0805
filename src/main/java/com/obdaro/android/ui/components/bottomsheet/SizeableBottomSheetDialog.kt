/*
 * Bottom sheet dialog that sizes its window and, when overridePeek is set, makes the sheet's peek
 * height equal its measured height. That way the collapsed state shows the whole sheet. A one-shot
 * layout listener reads the height after the first layout.
 */
package com.obdaro.android.ui.components.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.newssynergy.farm.R

class SizeableBottomSheetDialog(context: Context, theme: Int, private val overridePeek : Boolean = true)
    : BottomSheetDialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when {
            overridePeek -> {
                val view = findViewById<View>(R.id.design_bottom_sheet)
                        ?: throw IllegalStateException("Unable to find bottom sheet behavior view for dialog")
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removing itself first sets the peek height only once, so later size
                        // changes leave it as is.
                        view.removeOnLayoutChangeListener(this)
                        BottomSheetBehavior.from<View>(view).peekHeight = view.measuredHeight
                    }
                })
            }
        }

        val width = context.resources.getDimensionPixelSize(R.dimen.map_preference_bottom_width)
        // A positive dimension gives a fixed pixel width, zero or less falls back to MATCH_PARENT,
        // and height always matches the parent.
        window?.setLayout(
                if (width > 0) width else WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT)
    }
}
