/*
 * A frame for one child that keeps the child pinned to the on-screen part of the frame as the
 * frame moves, and can hold a height set from outside. Offsets from the listener callback, from
 * offsetTopAndBottom and from layout all go through syncOffset.
 */
package com.obdaro.android.ui.components.views

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import com.obdaro.android.ui.article.views.viewgroup.ArticleViewGroup

class ScrollProxyFrame @JvmOverloads
constructor(context: Context, attrSet: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrSet, defStyle), ArticleViewGroup.OffsetListener {

    private val postRect = Rect()
    private val rectOffset = Point()

    init {
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        setWillNotDraw(true) //who needs draw when you can scroll?
    }

    // -1 means no override; onMeasure applies any value of zero or more.
    private var overrideHeight: Int = -1

    fun reset() {
        overrideHeight = -1
    }

    fun resizeTo(newHeight: Int) {
        // Only a changed height schedules a layout, and that layout runs 500 ms later rather than
        // at once.
        if (overrideHeight != newHeight) {
            overrideHeight = newHeight
            postDelayed(
                    { requestLayout() },
                    500//FIXME hardcoded
            )
        }
    }

    // Once the page has signalled its height the frame takes it, and the child, measured as usual,
    // is pinned inside it.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (overrideHeight >= 0) setMeasuredDimension(measuredWidth, overrideHeight)
    }

    // Keeps the child pinned inside the visible part of this frame
    private fun syncOffset(deltaY: Int? = null) {
        getChildAt(0)?.let { child ->
            if (getGlobalVisibleRect(postRect, rectOffset)) {
                // With a delta, top -300 and delta -100 give 400. Without one, the global y is
                // negated, so a frame 500 px above the screen gives 500.
                val topOffset = -(if (deltaY != null) top - -deltaY else rectOffset.y)
                // Clamping keeps the child inside the frame: a frame 2000 tall with a child 800
                // tall allows 0 to 1200.
                val targetOffset = topOffset.coerceAtLeast(0).coerceAtMost(height - child.height)
                child.offsetTopAndBottom(targetOffset - child.top)
                // The child's content scrolls by the same amount the child was moved down.
                child.scrollTo(0, child.top)
            }
        }

    }

    override fun onOffsetTopAndBottom(offset: Int?) {
        syncOffset(offset)
    }

    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        syncOffset()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        syncOffset()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        info?.isScrollable = true
        super.onInitializeAccessibilityNodeInfo(info)
    }
}
