/*
 * Slides a bottom banner in and out by animating its translationY between 0 and its measured
 * height. The banner should show when setShowing(true) has been called and no view tagged through
 * dodgeThisView is visible on screen; isBannerVisible combines both conditions. The child is held
 * weakly and captured from layout or nested-scroll callbacks. Every path ends in
 * syncBannerVisibility, which acts only when the state differs from lastVisibility, then animates
 * or jumps the banner and notifies a child that implements OnShowingListener. A newly shown banner
 * is relaid out on the next unconsumed nested scroll.
 */
package com.obdaro.android.ui.components.behavior

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R

import kotlin.jvm.JvmStatic

class BottomBannerBehavior(context: Context, attrSet: AttributeSet) :
    CoordinatorLayout.Behavior<View>(context, attrSet) {

    companion object {
        @JvmStatic
        fun dodgeThisView(view: View): Any? {
            // Replaces the view's tag and returns the previous one, so the caller can restore it
            // later.
            val tag = view.tag
            view.tag = getDodgeTag(view.context)
            return tag
        }
        
        @JvmStatic
        fun getBehavior(view: View?) =
                (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomBannerBehavior
        
        private fun getDodgeTag(context: Context) = context.getString(R.string.bottom_banner_behavior_dodge_me)
    }

    interface OnShowingListener {
        fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean)
    }

    private var isShowing = false

    val isBannerVisible
        get() = isShowing && !isDodging

    fun setShowing(showing: Boolean) {
        isShowing = showing
        if (isShowing) {
            (childRef?.parent as? View)?.let { checkForDodgeView(it) }
        }
        syncBannerVisibility(animate = true)
    }

    var isDodging = false
        private set

    fun recheckDodging(animate: Boolean = true) {
        (childRef?.parent as? View)?.let { checkForDodgeView(it) }
        syncBannerVisibility(animate)
    }

    private var childRef: View? by WeakRef()
    private var scrollViewRef: View? by WeakRef()

    private val rect = Rect()
    private val dodgeTag = getDodgeTag(context)
    private var hideAnimator: ObjectAnimator? = null

    private fun checkForDodgeView(parent: View) {
        // Only the first matching view in the subtree is checked. Having no such view, or having
        // it fully off screen, both count as not dodging.
        isDodging = parent.findViewWithTag<View>(dodgeTag)?.getGlobalVisibleRect(rect) ?: false
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        setChild(child)
        // Returning false keeps CoordinatorLayout's default placement; the banner only moves
        // through translationY.
        return false
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View,
        directTargetChild: View, target: View,
        axes: Int, type: Int
    ): Boolean {
        setChild(child)
        scrollViewRef = directTargetChild
        // Accepts every nested scroll on any axis, so the pre-scroll and scroll callbacks always
        // run.
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: View,
        target: View, dx: Int, dy: Int,
        consumed: IntArray, type: Int
    ) {
        val wasDodging = isDodging
        // Searches from the scrolling view, not from the banner's parent as the other callers do.
        checkForDodgeView(target)
        if (wasDodging != isDodging) {
            syncBannerVisibility(animate = true)
        }
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View,
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
        type: Int, consumed: IntArray
    ) {
        // Only scroll left unconsumed by the scrolling view, such as scrolling past its end,
        // triggers the deferred layout, and it does so once per show.
        if (dyUnconsumed != 0 && isDirty) {
            isDirty = false
            child.requestLayout()
        }
    }

    private fun setChild(child: View) {
        if (childRef != child) {
            childRef = child
            // Resetting to true means a new child with isShowing still false is hidden at once,
            // jumping straight to translationY equal to its height.
            lastVisibility = true
            (child.parent as? View)?.let { checkForDodgeView(it) }
            syncBannerVisibility(animate = false)
        }
    }

    // This is a cached value to prevent spamming setShowing from updating the view
    private var lastVisibility = true

    /**
     * Set when the banner becomes visible; the next unconsumed nested scroll
     * then requests a new layout of the banner.
     */
    private var isDirty = false

    private fun syncBannerVisibility(animate: Boolean) {
        childRef?.let { child ->
            if (lastVisibility != isBannerVisible) {
                lastVisibility = isBannerVisible
                // Showing runs from the height to 0 with deceleration, and hiding runs from 0 to
                // the height with acceleration. For example, a 120px banner shows by going from
                // 120 to 0.
                val (start, end, interpolator) = if (isBannerVisible) {
                    Triple(
                        child.measuredHeight.toFloat(),
                        0f,
                        DecelerateInterpolator()
                    )
                } else {
                    Triple(
                        0f,
                        child.measuredHeight.toFloat(),
                        AccelerateInterpolator()
                    )
                }
                if (animate) {
                    hideAnimator?.also { animator ->
                        if (animator.isRunning) {
                            // A state flip during a running animation plays that animation
                            // backwards from its current point instead of starting from an end.
                            animator.reverse()
                        } else {
                            hideAnimator = ObjectAnimator.ofFloat(
                                child,
                                "translationY",
                                start,
                                end
                            ).apply {
                                duration = 250
                                this.interpolator = interpolator
                                this.start()
                            }
                        }
                    } ?: run {
                        hideAnimator = ObjectAnimator.ofFloat(
                            child,
                            "translationY",
                            start,
                            end
                        ).apply {
                            duration = 250
                            this.interpolator = interpolator
                            this.start()
                        }
                    }
                } else {
                    // A pending animation is cancelled before the jump so that it cannot overwrite
                    // the final position.
                    hideAnimator?.cancel()
                    child.translationY = end
                }

                if (isBannerVisible) {
                    // A shown banner defers its relayout to the next unconsumed nested scroll,
                    // while a hidden banner requests one immediately.
                    isDirty = true
                } else {
                    child.requestLayout()
                }
                (child as? OnShowingListener)?.onShowing(this, isBannerVisible)
            }
        }
    }
}
