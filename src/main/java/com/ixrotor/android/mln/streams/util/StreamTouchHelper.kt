/*
 * Adapts ItemTouchHelper gestures on a RecyclerView to a Controller, which decides per adapter
 * position whether an item may be dragged or swiped and carries out moves and deletions.
 * getDragDirs and getSwipeDirs enable a gesture only when the Controller allows it. onMove and
 * onSwiped forward the result to move and delete. While an item is swiped, onChildDraw paints
 * removeDrawable in the strip the item uncovers and raises its alpha as the swipe grows. attach is
 * the usual entry point: it builds the helper and registers it with the list.
 */
package com.ixrotor.android.mln.streams.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.core.math.MathUtils
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.getDensity
import kotlin.properties.Delegates

class StreamTouchHelper(
    dragDirs: Int,
    swipeDirs: Int,
    controller: Controller,
    private val removePadding: Float,
    internal val removeDrawable: Drawable
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    /**
     * Read through the WeakRef delegate and handled as nullable. When it yields null, both
     * direction getters return 0, onMove returns false and onSwiped does nothing.
     */
    private val controllerRef by WeakRef(controller)

    companion object {
        fun attach(
            dragDirs: Int,
            swipeDirs: Int,
            recyclerView: RecyclerView,
            drawable: Drawable,
            controller: Controller
        ): StreamTouchHelper {
            // Sets the icon's inset from the item edge to 35 density units, for example 70 px at
            // density 2.0.
            val removePadding = recyclerView.context.getDensity() * 35

            val helper = StreamTouchHelper(dragDirs, swipeDirs, controller, removePadding, drawable)
            ItemTouchHelper(helper).attachToRecyclerView(recyclerView)
            return helper
        }
    }

    /**
     * Both rectangles are reused on every frame: swipeBounds is the uncovered strip and drawBounds
     * is the icon's place inside it.
     */
    private val swipeBounds = Rect()
    private val drawBounds = Rect()

    /**
     * The filter is replaced only when the color actually changes, so assigning black, the
     * starting value, leaves the drawable's own colors in place.
     */
    var tintColor by Delegates.observable(Color.BLACK) { _, old, new ->
        if (old != new) removeDrawable.colorFilter = PorterDuffColorFilter(new, PorterDuff.Mode.SRC_IN)
    }

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int = controllerRef?.let {
        // Returning 0 disables dragging for this position; otherwise the directions given to the
        // constructor apply.
        if (it.canMove(viewHolder.adapterPosition)) super.getDragDirs(recyclerView, viewHolder) else 0
    } ?: 0

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int = controllerRef?.let {
        if (it.canDelete(viewHolder.adapterPosition)) super.getSwipeDirs(recyclerView, viewHolder) else 0
    } ?: 0

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val origin = source.adapterPosition
        val destination = target.adapterPosition
        controllerRef?.run {
            // Uses the non-short-circuit and, so canMove runs for both positions; returning true
            // tells ItemTouchHelper the swap happened.
            if (canMove(origin) and canMove(destination)) {
                move(origin, destination)
                return true
            }
        }
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        controllerRef?.delete(viewHolder.adapterPosition)
    }

    // While swiping, draws the remove icon inside the area the item has uncovered
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Draws only during a swipe with a nonzero offset; drags and items at rest get only the
        // default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0f) {
            val v = viewHolder.itemView
            val horizontalGravity: Int

            // A negative dX means the item slides left and uncovers its right side, e.g. right
            // 1080 and dX -200 give a strip from 880 to 1080 with the icon on the right.
            if (dX < 0) {
                swipeBounds.set(v.right + dX.toInt(), v.top, v.right, v.bottom)
                horizontalGravity = Gravity.RIGHT
            } else {
                swipeBounds.set(v.left, v.top, v.left + dX.toInt(), v.bottom)
                horizontalGravity = Gravity.LEFT
            }

            val gravity = Gravity.CENTER_VERTICAL or horizontalGravity
            // Centers the icon's intrinsic size vertically in the strip and pushes it
            // removePadding pixels in from the outer edge.
            Gravity.apply(
                gravity, removeDrawable.intrinsicWidth, removeDrawable.intrinsicHeight,
                swipeBounds, removePadding.toInt(), 0, drawBounds
            )

            // Measures progress toward the swipe threshold, e.g. dX -250 on a 1000 px list with
            // threshold 0.5 gives 0.5 and alpha 127; the 0.3 floor keeps the icon visible from the
            // start.
            val alpha = MathUtils.clamp(
                Math.abs(dX) / recyclerView.measuredWidth / getSwipeThreshold(viewHolder),
                0.3f, 1.0f
            )

            removeDrawable.alpha = (255 * alpha).toInt()
            removeDrawable.bounds = drawBounds

            // Clipping to the strip hides the part of the icon that the moving item has not yet
            // uncovered, and restoring the canvas keeps the clip away from the drawing that
            // follows.
            val saveCount = c.save()
            c.clipRect(swipeBounds)
            removeDrawable.draw(c)
            c.restoreToCount(saveCount)
        }

        // The superclass applies the dX and dY offset to the item view.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Forces a layout pass once the item is released.
        recyclerView.requestLayout()
    }

    /**
     * Every position argument is an adapter position taken from a view holder.
     */
    interface Controller {
        fun canMove(position: Int): Boolean
        fun canDelete(position: Int): Boolean
        fun move(source: Int, target: Int)
        fun delete(position: Int)
    }
}
