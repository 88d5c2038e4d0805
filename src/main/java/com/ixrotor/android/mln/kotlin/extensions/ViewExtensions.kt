package com.ixrotor.android.mln.kotlin.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.ui.components.utils.MeasureUtils

// View and view holder extensions

val Context.density: Float
    get() = resources.displayMetrics.density

fun View.dp(size: Int): Int = context.dp(size)

fun View.dpFloat(size: Int): Float = context.density * size

val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

val RecyclerView.adapterItemCount: Int
    get() = adapter?.itemCount ?: 0

fun Context.getOrientation(): Int = resources.configuration.orientation

/**
 * The direct children, in drawing order.
 */
fun ViewGroup.allViews(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

val View.isNotGone: Boolean
    get() = visibility != View.GONE

/**
 * The resource entry name of the view's id, for logging.
 */
fun View.resName(): String = when (id) {
    View.NO_ID -> "no-id"
    else -> try {
        resources.getResourceEntryName(id)
    } catch (e: Resources.NotFoundException) {
        "0x${Integer.toHexString(id)}"
    }
}

fun View?.logName(): String = this?.let { "${it.javaClass.simpleName}(${it.resName()})" } ?: "null"

//region finding views; all but findOptionalView fail when the view is missing

fun <T : View> View.findViewByIdOrThrow(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalStateException("Unable to find view ${resources.getResourceName(id)} in ${resName()}")

fun <T : View> View.bind(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun <T : View> View.bindView(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun <T : View> View.find(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun <T : View> View.findView(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun <T : View> View.findViewByIdInferred(@IdRes id: Int): T = findViewByIdOrThrow(id)

/**
 * For ids held in variables rather than given as R constants.
 */
fun <T : View> View.findViewByIdDynamic(id: Int): T = findViewByIdOrThrow(id)

fun <T : View> RecyclerView.ViewHolder.requireViewById(@IdRes id: Int): T = itemView.findViewByIdOrThrow(id)

/**
 * The view if the layout has it; callers of views a layout may lack must check before use.
 */
fun <T : View> View.findOptionalView(@IdRes id: Int): T? = findViewById<T>(id)

//endregion

/**
 * Shows the view and binds [value] to it, or hides it when the value is null or an empty text.
 * Hiding leaves the view's space in the layout when [keepSpace] is true. Without a binder, a
 * TextView shows a text value.
 */
fun <V : View, T> V.bindOrHide(value: T?, keepSpace: Boolean = false, binder: (V.(T) -> Unit)? = null) {
    if (value == null || (value is CharSequence && value.isEmpty())) {
        visibility = if (keepSpace) View.INVISIBLE else View.GONE
    } else {
        visibility = View.VISIBLE
        when {
            binder != null -> binder(value)
            this is TextView && value is CharSequence -> text = value
        }
    }
}

/**
 * The form whose binder takes the view and the value as two arguments.
 */
@JvmName("bindOrHideWithView")
fun <V : View, T> V?.bindOrHide(value: T?, keepSpace: Boolean = false, binder: (V, T) -> Unit) {
    this?.bindOrHide(value, keepSpace) { binder(this, it) }
}

//region margins and sizes

/**
 * The view's margins, or null when its layout params carry none.
 */
val View.margins: ViewGroup.MarginLayoutParams?
    get() = MeasureUtils.getMarginLayoutParams(this)

val ViewGroup.MarginLayoutParams?.left: Int
    get() = this?.leftMargin ?: 0

val ViewGroup.MarginLayoutParams?.top: Int
    get() = this?.topMargin ?: 0

val ViewGroup.MarginLayoutParams?.right: Int
    get() = this?.rightMargin ?: 0

val ViewGroup.MarginLayoutParams?.bottom: Int
    get() = this?.bottomMargin ?: 0

val ViewGroup.MarginLayoutParams?.width: Int
    get() = left + right

val ViewGroup.MarginLayoutParams?.height: Int
    get() = top + bottom

fun View.setMargins(block: ViewGroup.MarginLayoutParams.() -> Unit) {
    margins?.let {
        it.block()
        layoutParams = it
    }
}

fun View.setSize(width: Int, height: Int) {
    layoutParams = layoutParams?.also {
        it.width = width
        it.height = height
    } ?: ViewGroup.LayoutParams(width, height)
}

/**
 * Sets the given paddings and keeps the others.
 */
fun View.padding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) =
    setPadding(left, top, right, bottom)

/**
 * Lays the view out at the cursor, inside its margins, and moves the cursor to the view's far
 * corner past its right and bottom margins.
 */
fun View.placeView(cursor: Point) {
    val margins = margins
    val x = cursor.x + margins.left
    val y = cursor.y + margins.top
    layout(x, y, x + measuredWidth, y + measuredHeight)
    cursor.set(x + measuredWidth + margins.right, y + measuredHeight + margins.bottom)
}

//endregion

//region posting

/**
 * Runs [block] after [delayMs]; the returned runnable cancels it through removeCallbacks.
 */
fun View.postClosure(delayMs: Long, block: () -> Unit): Runnable = Runnable(block).also { postDelayed(it, delayMs) }

/**
 * Runs [block] after [initialDelayMs] and then every [periodMs] for as long as it returns true;
 * the returned runnable stops the loop through removeCallbacks.
 */
fun <V : View> V.postLoop(initialDelayMs: Long, periodMs: Long, block: (V) -> Boolean): Runnable =
    object : Runnable {
        override fun run() {
            if (block(this@postLoop)) postDelayed(this, periodMs)
        }
    }.also { postDelayed(it, initialDelayMs) }

//endregion

/**
 * Runs [block] when the animation ends or is cancelled (so twice when cancelled).
 */
fun <T : Animator> T.onStop(block: () -> Unit): T = apply {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator) = block()
        override fun onAnimationEnd(animation: Animator) = block()
    })
}

//region call forms of the above that some Kotlin files use

@JvmName("dpFor")
fun dp(context: Context, size: Int): Int = context.dp(size)

@JvmName("findDrawableIn")
fun findDrawable(context: Context, id: Int): Drawable = context.findDrawable(id)

@JvmName("densityOf")
fun Context.getDensity(): Float = density

@JvmName("contextOf")
fun RecyclerView.ViewHolder.getContext(): Context = context

@JvmName("allViewsOf")
fun allViews(group: ViewGroup): Sequence<View> = group.allViews()

@JvmName("placeViewAt")
fun placeView(view: View, cursor: Point) = view.placeView(cursor)

@JvmName("marginsOf")
fun getMargins(view: View): ViewGroup.MarginLayoutParams? = view.margins

@JvmName("marginsOfView")
fun View.getMargins(): ViewGroup.MarginLayoutParams? = margins

@JvmName("topOf")
fun getTop(margins: ViewGroup.MarginLayoutParams?): Int = margins.top

@JvmName("widthOf")
fun getWidth(margins: ViewGroup.MarginLayoutParams?): Int = margins.width

@JvmName("heightOf")
fun getHeight(margins: ViewGroup.MarginLayoutParams?): Int = margins.height

//endregion
