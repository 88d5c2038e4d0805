package com.obdaro.android.ui.components.views

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.annotation.IntRange
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.newssynergy.farm.R

/**
 * An item decoration which handles overlaying a scrim on top of items inside a [RecyclerView].
 * When autoscrolling to a position, the currently in-view content items Y positions are changing
 * which makes it impossible to animate alpha changes for item decorations like used to scrim
 * out the content.
 */
class ScrimItemDecoration : RecyclerView.ItemDecoration() {

    companion object {
        private const val SCRIM_COLOR = Color.BLACK
        /**
         * The highest alpha the scrim reaches, out of 255.
         */
        private const val MAX_ALPHA = 204

        private const val ANIMATION_DURATION = 250L

        /**
         * The position is stored in the RecyclerView state under the decoration's id; onDraw reads
         * it on the next pass.
         */
        fun RecyclerView.State.setScrim(@IntRange(from = -1) scrimPosition: Int, animate: Boolean) {
            put(R.id.scrim_item_decor_position, ScrimControl(scrimPosition, animate))
        }

        fun RecyclerView.State.clearScrim() = remove(R.id.scrim_item_decor_position)
    }

    private data class ScrimControl(
            val backingPosition: Int,
            val animate: Boolean
    )

    private val scrimDrawable = ColorDrawable(SCRIM_COLOR).apply {
        alpha = 0
    }

    private val paint = Paint().apply {
        color = SCRIM_COLOR
        alpha = 0
        style = Paint.Style.FILL
    }

    private var isPainting: Boolean = false
    private var paintedPosition: Int? = null

    private var drawBounds = RectF()

    private var recyclerView: RecyclerView? by WeakRef(null)
    private var animator: ValueAnimator? = null

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // Make sure to clean up the View overlays when we render.
        for (view in parent.allViews()) {
            view.overlay.remove(scrimDrawable)
        }

        val control = state.get<ScrimControl>(R.id.scrim_item_decor_position)
        // After clearScrim, the last painted position is kept so that hiding the scrim can still
        // animate over the same item.
        val scrimPosition = control?.backingPosition ?: paintedPosition
        val itemView = scrimPosition?.let { parent.findViewHolderForLayoutPosition(it)?.itemView }
        // With no laid-out view for the position, animation state is reset and nothing is drawn.
        if (itemView == null) {
            endAnimation()
            return
        }

        val showing = control != null
        if (isPainting != showing) {
            // A missing control counts as animated, so hiding after clearScrim fades out.
            changeShowing(showing, control?.animate != false)
        }

        drawScrim(c, parent, itemView)

        paintedPosition = scrimPosition
    }

    private fun drawScrim(c: Canvas, parent: RecyclerView, itemView: View) {
        // Draw an {overlay} view that sits on top of the item in question. This is necessary so that
        // we can have our scrim cover all the elements at their scroll position. Otherwise the
        // positions can be wrong and we'll miss a child view image.
        scrimDrawable.setBounds(0, -itemView.top.coerceAtLeast(0), itemView.width, itemView.height)
        itemView.overlay.add(scrimDrawable)

        // In addition to an overlay, we also need our decorator to draw a rectangle below the current
        // scrimmed item. In order to do this, we use the same item view that the overlay is drawn over.
        // We use the item view bottom position as the scrim top, and go the whole of the remaining
        // parent height. If we just used a negative top position, there are instances where this won't
        // actually cover everything because of page itemview changes.
        if (itemView.bottom < parent.height) {
            drawBounds.set(0f, itemView.bottom.toFloat(), parent.width.toFloat(), parent.height.toFloat())
            c.drawRect(drawBounds, paint)
        }

        // Kept weakly so animation updates can invalidate decorations without holding the view.
        recyclerView = parent
    }

    private fun changeShowing(shouldShow: Boolean, animate: Boolean) {
        if (!animate) {
            endAnimation()
            updateAlphaValues(if (shouldShow) MAX_ALPHA else 0)
        } else {
            val animator = animator
                    ?: ValueAnimator.ofInt(0, MAX_ALPHA)
                    .apply {
                        addUpdateListener { updateAlphaValues(it.animatedValue as Int) }
                        duration = ANIMATION_DURATION
                    }
                    .also { this.animator = it }

            when {
                // A running animator is reversed rather than restarted, so the alpha turns around
                // from its current value.
                animator.isRunning -> animator.reverse()
                shouldShow -> animator.start()
                else -> animator.reverse()
            }
        }
        isPainting = shouldShow
    }

    private fun endAnimation() {
        isPainting = false
        animator?.cancel()
        animator = null
        scrimDrawable.alpha = 0
        paint.alpha = 0
        // Clearing the view reference stops later alpha updates from invalidating decorations.
        recyclerView = null
    }

    private fun updateAlphaValues(alpha: Int) {
        scrimDrawable.alpha = alpha
        paint.alpha = alpha
        // Both the overlay and the rectangle below the item need a redraw for the new alpha to
        // show.
        recyclerView?.invalidateItemDecorations()
    }
}
