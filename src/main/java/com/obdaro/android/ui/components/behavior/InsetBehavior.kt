/*
 * Keeps its child directly below or above an anchor view chosen by id in XML, and tells a listener
 * when nested scrolling flips the overlap state. The anchor is the only dependency, so each anchor
 * change runs onDependentViewChanged, which works out targetTop and moves the child. onLayoutChild
 * then reuses that stored targetTop. Nested scrolls are all accepted and reduced to one boolean,
 * whose delegate calls the listener.
 */
package com.obdaro.android.ui.components.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.comscore.R
import com.ixrotor.android.mln.kotlin.extensions.bottom
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top
import kotlin.properties.Delegates.observable

/**
 * Behavior that keeps a view positioned against an anchor view, either directly above it or directly below it.
 */
@Suppress("MemberVisibilityCanBePrivate")
class InsetBehavior @JvmOverloads constructor(context: Context? = null, attributeSet: AttributeSet? = null)
    : CoordinatorLayout.Behavior<View>() {
    fun interface Listener {
        fun run(isOverlapping: Boolean)
    }
    var onContentOverlap: Listener? = null

    /**
     * The listener fires only when the value flips, so repeated scroll events with the same result
     * notify once.
     */
    private var contentOverlaps : Boolean by observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            onContentOverlap?.run(newValue)
        }
    }

    private var anchorId = R.id.none
    private var anchorBelow : Boolean = false
    private var targetTop = 0

    init {
        if (context != null && attributeSet != null) {
            // Index 0 is the anchor id and index 1 the below flag; without both context and
            // attributes the defaults stay.
            attributeSet.styledAttributes(context, com.obdaro.android.mln.R.styleable.InsetBehavior) {
                anchorId = getResourceId(0, anchorId)
                anchorBelow = getBoolean(1, anchorBelow)
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency.id == anchorId
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        targetTop = if (anchorBelow) {
            dependency.bottom + child.margins.top
        } else {
            // Above the anchor: anchor top 500, translationY -20, child height 100, bottom margin
            // 8 gives 500-20-100-8 = 372.
            dependency.top + dependency.translationY.toInt() - child.measuredHeight - child.margins.bottom
        }
        // Shifts by the difference, e.g. child top 300 and target 372 moves it down 72 pixels.
        child.offsetTopAndBottom(targetTop - child.top)
        return true
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        // Uses targetTop from the last dependency change, which is 0 before any change, and keeps
        // the child's current left edge.
        child.layout(child.left, targetTop, child.left + child.measuredWidth, targetTop + child.measuredHeight)
        return true
    }

    /**
     * Accepts every nested scroll on any axis, so onNestedScroll sees them all.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return true
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        // Overlap is true for negative leftover vertical scroll when anchored below, or positive
        // when anchored above; zero gives false either way.
        contentOverlaps = anchorBelow && dyUnconsumed < 0 || !anchorBelow && dyUnconsumed > 0
    }

    companion object {
        /**
         * Yields null for a null view, for layout params that are not CoordinatorLayout params, or
         * for another behavior type.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun getBehavior(view : View?) =
                (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? InsetBehavior
    }
}
