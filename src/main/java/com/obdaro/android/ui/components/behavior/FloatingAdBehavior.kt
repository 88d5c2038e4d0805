/*
 * Positions a floating banner just outside the top or bottom padded edge of its CoordinatorLayout
 * and slides it in or out with one 0-to-1 animator. Every layout pass and nested pre-scroll goes
 * through syncVisibility, which records the current child, checks whether any view tagged to be
 * dodged is visible on screen, and combines that with the child's own wish to show. Only a change
 * of that decision notifies the child and starts or reverses the animator, whose updates turn the
 * fraction into translationY. The bounds and cursor rectangles are scratch space shared by layout
 * and the dodge check.
 */
package com.obdaro.android.ui.components.behavior

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.obdaro.android.ui.components.FloatingBannerAdView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.newssynergy.farm.R

class FloatingAdBehavior(context: Context): CoordinatorLayout.Behavior<FloatingBannerAdView>() {

    /**
     * A banner can implement this to decide for itself whether it wants to be shown and to hear
     * each change of the final decision; otherwise the child counts as wanting to show only when
     * its visibility is View.VISIBLE.
     */
    interface Control: CoordinatorLayout.AttachedBehavior {
        fun onShowingChanged(isShowing: Boolean)
        val shouldShow: Boolean
    }

    companion object {
        @JvmStatic
        fun getBehavior(view: View?) : FloatingAdBehavior? {
            // Returns null for a null view, for a view without CoordinatorLayout.LayoutParams, or
            // when its behavior is of another type.
            return (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? FloatingAdBehavior
        }

        @JvmStatic
        fun dodgeThisView(view: View, shouldDodge: Boolean = true) {
            // The tag marks the view for the dodge traversal; requestLayout makes the coordinator
            // lay out again, so onLayoutChild reruns syncVisibility and picks up the change.
            view.setTag(R.id.floating_ad_behavior_dodge, shouldDodge)
            view.requestLayout()
        }

        @JvmStatic
        fun refreshVisibility(view: View) {
            // Does nothing when the view carries no FloatingAdBehavior.
            val behavior = getBehavior(view)
            if (behavior != null) {
                behavior.syncVisibility(view)
            }
        }
    }

    private val bounds = Rect()
    private val cursor = Rect()
    /**
     * Null until the first sync, so the first decision always counts as a change and reaches the
     * Control.
     */
    private var isChildShowing: Boolean? = null
    private var childRef: View? by WeakRef(null)

    private val animator = ValueAnimator.ofFloat(0f, 1f).also {
        it.duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        it.interpolator = DecelerateInterpolator()
        it.addUpdateListener(this::updateChildAnimation)
    }

    /**
     * Matches only views whose dodge tag is exactly true, so dodgeThisView(view, false) stops the
     * match.
     */
    private val traversal: ViewTraversal = ViewTraversal(false, true) {
        it.getTag(R.id.floating_ad_behavior_dodge) == true
    }

    var atTop: Boolean = false

    var floatMargin: Int = dp(context, 7)

    /**
     * Space the fully shown banner takes, read by FloatingAwareBehavior; null while hidden or
     * unmeasured. With floatMargin 7 and a child 50 high it is 57.
     */
    val contentInset: Int?
        get() = childRef?.let {
            if (isChildShowing == true && it.measuredHeight != 0)
                floatMargin + it.measuredHeight
            else null
        }

    var isDodging: Boolean = false
        private set

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout,
                                     child: FloatingBannerAdView,
                                     directTargetChild: View,
                                     target: View,
                                     axes: Int, type: Int): Boolean {
        // Accepting every nested scroll makes each scroll step reach onNestedPreScroll, which
        // re-evaluates visibility.
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout,
                                   child: FloatingBannerAdView,
                                   target: View,
                                   dx: Int,
                                   dy: Int,
                                   consumed: IntArray,
                                   type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        syncVisibility(child)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: FloatingBannerAdView, layoutDirection: Int): Boolean {
        // Runs before Gravity.apply because syncVisibility also writes cursor; the layout below
        // then overwrites it with the child's frame.
        syncVisibility(child)

        val gravity = if (atTop) Gravity.TOP else Gravity.BOTTOM

        bounds.set(parent.paddingLeft, parent.paddingTop, parent.measuredWidth - parent.paddingRight,
            parent.measuredHeight - parent.paddingBottom)
        // Grow the bounds so the child is placed just outside the parent and can slide in
        bounds.inset(0, -child.measuredHeight)
        // With BOTTOM gravity the child's top lands on the padded bottom edge, off-screen, and
        // translationY lifts it in; TOP mirrors this above the padded top.
        Gravity.apply(gravity or Gravity.CENTER_HORIZONTAL, child.measuredWidth,
            child.measuredHeight, bounds, cursor)

        child.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

        return true
    }

    private fun syncVisibility(child: View) {
        // A new child resets the state and stops any animation still running for the old one.
        if (child != childRef) {
            isChildShowing = null
            childRef = child
            animator.cancel()
        }

        isDodging = (child.parent as? ViewGroup)
            ?.let { traversal.forRoot(it) }
            ?.toList()
            .orEmpty()
            .any {
                // True only if some part of the tagged view is visible on screen; cursor is only
                // scratch here.
                it.getGlobalVisibleRect(cursor)
            }

        val control = child as? Control
        val isNeedShow = when(control) {
            null -> child.visibility == View.VISIBLE
            else -> control.shouldShow
        }

        val shouldShow = !isDodging && isNeedShow
        if (isChildShowing != shouldShow) {
            isChildShowing = shouldShow
            control?.onShowingChanged(shouldShow)

            // While running, reverse turns the animation around mid-way; showing plays 0 to 1;
            // hiding an idle child that is still offset plays from 1 back to 0.
            when {
                animator.isRunning -> animator.reverse()
                shouldShow -> animator.start()
                else -> if (child.translationY != 0f) animator.reverse()
            }
        }
    }

    private fun updateChildAnimation(animator: ValueAnimator) {
        childRef?.also {
            // Example: height 50 and margin 7 give f = 57; at the bottom the offset is -57, so at
            // fraction 1 the child sits 7 above the padded bottom edge. A null child cancels the
            // animation.
            val f = (floatMargin + it.measuredHeight).toFloat()
            val offset = if (atTop) f else -f
            it.translationY = offset * (animator.animatedValue as Float)
        } ?: animator.cancel()
    }
}
