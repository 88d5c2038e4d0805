/*
 * Extends the app-bar scrolling behavior so a content view keeps clear of a banner laid out by
 * FloatingAdBehavior. Any sibling carrying that behavior becomes a layout dependency, and on
 * dependency checks, layouts, dependency changes and removal, applyInset reads the banner's
 * contentInset and hands a top or bottom amount to each descendant tagged as an inset target, or
 * to the content view itself. How the amount is applied is chosen per view through an InsetApplier
 * stored in that tag.
 */
package com.obdaro.android.ui.components.behavior

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.padding
import com.newssynergy.farm.R

class FloatingAwareBehavior: AppBarLayout.ScrollingViewBehavior {

    /**
     * Receives the inset for one view; insetEnabled is false when there is no banner behavior or
     * the banner is hidden.
     */
    interface InsetApplier {
        fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int)
    }

    companion object {

        /**
         * While an inset is active, clipToPadding is turned off so a ViewGroup also draws its
         * content into the padded area.
         */
        @JvmField val DEFAULT_APPLIER = object: InsetApplier {
            override fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int) {
                view.padding(top = top, bottom = bottom)
                (view as? ViewGroup)?.clipToPadding = !insetEnabled
            }
        }

        /**
         * Same padding as the default applier, but clipToPadding is left unchanged.
         */
        val PAD_NO_CLIP = object: InsetApplier {
            override fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int) {
                view.padding(top = top, bottom = bottom)
            }
        }

        @JvmStatic
        fun enableInset(view: View) {
            enableInset(view, null)
        }

        @JvmStatic
        fun enableInset(view: View, applier: InsetApplier?) {
            // A null applier stores the default, so the tag is never null once set, which is what
            // the traversal matches.
            view.setTag(R.id.floating_aware_inset_target, applier ?: DEFAULT_APPLIER)
        }
    }

    /**
     * Last banner sibling seen by layoutDependsOn, reused by onLayoutChild.
     */
    private var dependency: View? by WeakRef(null)
    private val padRect = Rect()

    constructor(): super()
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet)

    private val traversal: ViewTraversal = ViewTraversal(false, true) {
        it.getTag(R.id.floating_aware_inset_target) != null
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // A banner sibling is recorded and its inset applied at once; other views fall back to the
        // app-bar rule.
        val floatBehavior: FloatingAdBehavior? = FloatingAdBehavior.getBehavior(dependency)
        if (floatBehavior != null) {
            this.dependency = dependency
            applyInset(child, dependency)
        }
        return floatBehavior != null || super.layoutDependsOn(parent, child, dependency)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        applyInset(child, dependency)
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Uses the changed view itself; applyInset yields zero insets when that view carries no
        // FloatingAdBehavior.
        applyInset(child, dependency)
        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        super.onDependentViewRemoved(parent, child, dependency)
        if (this.dependency === dependency) this.dependency = null
        // Passing null applies zero insets with insetEnabled false.
        applyInset(child, null)
    }

    private fun applyInset(child: View, dependency: View?) {
        val behavior = FloatingAdBehavior.getBehavior(dependency)
        val contentInset = behavior?.contentInset
        val hasInset = behavior != null && contentInset != null
        // Example: a bottom banner with contentInset 57 gives top 0 and bottom 57; with no
        // behavior or a hidden banner both are 0.
        val top = when (behavior?.atTop) {
            true -> contentInset ?: 0
            else -> 0
        }
        val bottom = when (behavior?.atTop) {
            false -> contentInset ?: 0
            else -> 0
        }

        // Inset the tagged descendants, or the child itself when none are tagged
        (traversal.forRoot(child).toList()
            .takeIf { it.isNotEmpty() }
            ?: listOf(child))
            .forEach {
                // A tag of another type falls back to the default applier.
                val applier = it.getTag(R.id.floating_aware_inset_target) as? InsetApplier ?: DEFAULT_APPLIER
                applier.onApplyInset(it, hasInset, top, bottom)
            }
    }
}
