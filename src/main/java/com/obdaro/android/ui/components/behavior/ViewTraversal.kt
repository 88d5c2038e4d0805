package com.obdaro.android.ui.components.behavior

import android.view.View
import android.view.ViewGroup
import kotlin.sequences.Sequence
import kotlin.sequences.asSequence
import kotlin.sequences.filter

/**
 * Helper class for traversing view hierarchies.
 *
 * @param dfs If true, traverses in a depth first fashion. Else, traverses in a breadth-first fashion.
 * @param filter Only returns elements matching the filter.
 * @param prune Automatically filters out branches of the traversal.
 */
class ViewTraversal(
        private val dfs : Boolean = true,
        private val prune : Boolean = false,
        private val filter : (View) -> Boolean = { true }) : Iterator<View> {

    private val children  = mutableListOf<View>()

    fun forRoot(root: View): Sequence<View> {
        // Clearing lets the instance be reused, but all returned sequences share this one queue.
        children.clear()
        // The root itself is never yielded, only its descendants.
        addChildren(root)
        return asSequence().filter(filter)
    }

    override fun hasNext() = children.isNotEmpty()

    override fun next(): View {
        // Children are always taken from the front. In depth-first mode children are inserted at
        // the front in order, and in breadth-first mode they are appended.
        val view = children.removeAt(0)
        // With prune, a matching view is still returned, but its subtree is skipped.
        if (!prune || !filter(view)) {
            addChildren(view)
        }
        return view
    }

    private fun addChildren(view: View) {
        if (view is ViewGroup) {
            (0 until view.childCount).forEach {
                children.add(if (dfs) it else children.size, view.getChildAt(it))
            }
        }
    }
}
