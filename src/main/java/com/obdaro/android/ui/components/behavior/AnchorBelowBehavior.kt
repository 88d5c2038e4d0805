/*
 * Places a CoordinatorLayout child directly under the anchor view named by an XML id, centered
 * horizontally on it. layoutDependsOn links the child to the view with that id.
 * onDependentViewChanged moves the child and stores a target position, and onLayoutChild lays the
 * child out at that stored position, which stays at 0,0 until the first dependency callback.
 */
package com.obdaro.android.ui.components.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.comscore.R
import com.obdaro.android.mln.R as MlnR
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top

import kotlin.jvm.JvmStatic

/** A CoordinatorLayout behavior that places the child below the view given by the
 *  anchor attribute, centered horizontally on it */
class AnchorBelowBehavior @JvmOverloads constructor(
        context: Context? = null,
        attributeSet: AttributeSet? = null
) : CoordinatorLayout.Behavior<View>() {

    companion object {
        @JvmStatic
        fun getBehavior(view: View?) =
                (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AnchorBelowBehavior
    }

    private var targetTop = 0
    private var targetLeft = 0
    private var anchorId = R.id.none

    init {
        if (context != null && attributeSet != null) {
            // Reads the anchor id from the AnchorBelowBehavior styleable attributes, keeping
            // R.id.none when the attribute is absent.
            attributeSet.styledAttributes(context, MlnR.styleable.AnchorBelowBehavior) {
                anchorId = getResourceId(
                        0,
                        anchorId
                )
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
            dependency.id == anchorId

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Shifts the child's current top onto the anchor's bottom without waiting for a relayout.
        val offset = dependency.bottom - child.top
        child.offsetTopAndBottom(offset)

        targetTop = dependency.bottom + child.margins.top
        // For example, an anchor at left 100 and width 200 with a child of width 80 gives 100 +
        // (200 - 80) / 2 = 160.
        targetLeft = dependency.left + (dependency.measuredWidth - child.measuredWidth) / 2

        // Reports a change only when the child actually moved.
        return offset != 0
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        child.layout(
            targetLeft,
            targetTop,
            targetLeft + child.measuredWidth,
            targetTop + child.measuredHeight
        )
        return true
    }
}
