package com.obdaro.android.ui.onboarding.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

/**
 * A row of tabs under a pager, one a page, the current page's selected.
 */
class PagerTab(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var tabBackground = 0

    /**
     * The tabs are made for the pages of the pager's adapter when it is set.
     */
    var viewPager: ViewPager? = null
        set(pager) {
            field = pager
            removeAllViews()
            val gap = (4 * resources.displayMetrics.density).toInt()
            repeat(pager?.adapter?.count ?: 0) {
                // An image view measures to its background's size, the dot of the tab.
                addView(ImageView(context).apply { if (tabBackground != 0) setBackgroundResource(tabBackground) },
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { setMargins(gap, 0, gap, 0) })
            }
            pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = select(position)
            })
            select(pager?.currentItem ?: 0)
        }

    fun setTabBackgroundResource(resId: Int) {
        tabBackground = resId
        children.forEach { it.setBackgroundResource(resId) }
    }

    private fun select(position: Int) = children.forEachIndexed { index, tab -> tab.isSelected = index == position }
}
