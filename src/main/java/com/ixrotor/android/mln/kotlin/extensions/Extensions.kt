package com.ixrotor.android.mln.kotlin.extensions

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import java.io.File

// Kotlin Extensions

/**
 * Configures the properties and functionality of the [WebView] such that it is optimized for article viewing.
 */
fun WebView.articleConfig(cachePath: File) {
    settings.run {
        javaScriptEnabled = true
        cacheMode = WebSettings.LOAD_NO_CACHE

        domStorageEnabled = true
        databaseEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

    isFocusable = true
    isFocusableInTouchMode = true
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false
    requestFocus(View.FOCUS_DOWN)

    // Returning false leaves the event to the WebView's own touch handling; the listener only
    // regains focus on down and up.
    setOnTouchListener { v, event ->
        when (event.action) {
            // Focus is re-requested on touch so the page can take keyboard input again after focus
            // moved elsewhere.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                v.requestFocus()
            }
        }

        false
    }
}

/**
 * Automatically disposes of the parsed attributes after the [parse] operation is complete.
 */
fun <VALUE> AttributeSet?.styledAttributes(
        context: Context,
        style: IntArray,
        parse: TypedArray.() -> VALUE
): VALUE = context.obtainStyledAttributes(this, style).run {
    // The TypedArray is recycled right after parsing, so the parse lambda must not keep a
    // reference to it. If parse throws, recycle is skipped.
    val result = parse(this)
    recycle()
    return@run result
}

/**
 * Applies the given set of arguments to the [Fragment.setArguments].  This is a convenience so the
 * fragment instantiation may just use "apply".
 *
 * Ex: `SomeFragment().apply { setArgs { putExtra(KEY, value) } `
 */
inline fun <T : Fragment> T.setArgs(args: Bundle? = null, body: Bundle.() -> Unit): T = this.also {
    // When a bundle is passed, body writes into that same bundle instead of a new one.
    arguments = (args ?: Bundle()).apply(body)
}

/**
 * Runs the given lambda only when all of the parameters are non-null.
 *
 * <p>You could use the double-bang operator,  !!, to force the variables to be non-null, however, this would
 * throw an NPE during runtime, which defeats Kotlin's purpose of null-checked code.  However, we also do not
 * want to run code that does not have valid parameters.  This guardLet method requires that all parameters do
 * have non-null values.  In this way, we do not need exceptions, nor do we need to run invalid code.
 *
 * <p>This is closely related to the `let` extension.  Using the let extension only makes sense when the one
 * variable must be !null, and we don't care about other values.
 * Ex:
 *
 *      ```
 *      nullVal?.let {
 *          // runs only if nullVal != null
 *      }
 *      ```
 *
 * The guardLet method is more appropriate when ALL parameters are required to be non-null.  In both situations,
 * access to the non-null variable is via `it`; however, the return value MUST be used when using the let
 * extension where as the guardLet leaves it optional.
 *
 * <p>If the variables are optional, it may be preferable to just run multiple nullable let statements.
 *
 * ---
 *
 * _These are a great alternative when performing comparison operations where the values being
 * compared are nullable; however, if they are null, you being to fallback to default behaviors like:
 *
 * Ex:
 *
 *      ```
 *      private class NC<T>(val id: Long, val score: Int, val title: T) : Comparable<NC<T>> {
 *          override fun compareTo(other: NC<T>): Int {
 *              if (id != other.id || score != other.score) {
 *                  return -1
 *              }
 *
 *              title?.run {
 *                  val title = guardLet(title, other.title) { v1, v2 ->
 *                      v1.compareTo(v2)
 *                  }
 *
 *                  return title ?: -1
 *              }
 *
 *              return if (title == other.title) 0 else -1
 *          }
 *      }
 *      ```
 *
 *  It may also be necessary to cast since the parameter being passed to the guarded function may be
 *  of a generic type or of a less specific type.
 */
fun <A, B, RETURN> guardLet(a: A?, b: B?, guarded: (A, B) -> RETURN): RETURN? =
        if (a != null && b != null) guarded(a, b) else null

/**
 * Performs the same functionality as the other guardLet methods with multiple generic nullable parameters.
 *
 * Note: Beyond 4 parameters, things can get difficult to read.  It is advised to use the guardLet to handle
 * nested expressions instead.
 */
fun <A, B, C, RETURN> guardLet(a: A?, b: B?, c: C?, guarded: (A, B, C) -> RETURN): RETURN? =
        if (a != null && b != null && c != null) guarded(a, b, c) else null

/**
 * Performs the same functionality as the other guardLet methods with multiple generic nullable parameters.
 *
 * Note: Beyond 4 parameters, things can get difficult to read.  It is advised to use the guardLet to handle
 * nested expressions instead.
 */
fun <A, B, C, D, RETURN> guardLet(a: A?, b: B?, c: C?, d: D?, guarded: (A, B, C, D) -> RETURN): RETURN? =
        if (a != null && b != null && c != null && d != null) guarded(a, b, c, d) else null

/**
 * The lambda runs only when getDrawable returns null, turning a missing drawable into an exception
 * so the result type is non-null.
 */
fun Context.findDrawable(id: Int) = ContextCompat.getDrawable(this, id) ?: {
    // Falls back to the id in hex when no resource name is available.
    val name = resources.getResourceName(id) ?: id.toString(16)

    throw IllegalStateException("Unable to find drawable with id $name")
}()

fun NotificationManager.getChannelGroup(groupId: String) : NotificationChannelGroup?
{
    // Channel groups exist only on API 26 and above; older versions always get null.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        return notificationChannelGroups.find { it.id == groupId }

    return null
}

fun NotificationManager.isChannelEnabled(channelId: String) : Boolean
{
    // On API 26 and above a channel counts as enabled only if app notifications are on and the
    // channel's importance is not NONE. An unknown channel id gives a null importance, which still
    // counts as enabled.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        return areNotificationsEnabled() && getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE

    // Below API 26 there are no per-channel settings, so this always reports enabled.
    return true
}

/**
 * Generates a random number within the range of values for the range.
 *
 * @see [ClosedRange]
 */
fun ClosedRange<Int>.random(): Int = (start + Math.floor(Math.random() * (endInclusive - start + 1.0))).toInt()

/**
 * Translates the value percent to the range of values.
 *
 * @param percent The value between 0.0 and 1.0
 *
 * _(Ex:_
 *
 *  ```
 * (0..10).valueAt(0.50f) == 5
 * (-10..10).valueAt(0.10f) == -8
 * ```
 */
fun ClosedRange<Int>.valueAt(percent: Float): Int {
    // The range is inclusive, so one is added: (0..10) spans 11 values and 0.5 gives 0 + (11 *
    // 0.5).toInt() = 5. At 1.0 the result is capped at endInclusive.
    val totalRange = endInclusive + 1 - start

    // The percent is clamped to 0..1, so out-of-range input yields start or the 1.0 result instead
    // of extrapolating.
    return (start + (totalRange * percent.coerceIn(0f, 1f)).toInt()).coerceAtMost(endInclusive)
}

/**
 * Calculates the percent of the range that the given value occupies.
 *
 * The returned value will between 0 and 1 if the value is between the start and end; otherwise, a value
 * outside of this range will be returned.
 */
fun ClosedRange<Int>.ratioOf(value: Int): Float {
    // Same inclusive width as valueAt, so ratioOf(endInclusive) is below 1: (0..9).ratioOf(9) = 9
    // / 10 = 0.9.
    val totalRange = endInclusive + 1 - start
    val value = value - start

    return value.toFloat() / totalRange.toFloat()
}

/**
 * Reads from the [Parcel] and converts the value into a [Boolean] where a value of 1 is interpreted as _true_ and 0 as _false_
 */
fun Parcel.readBool(): Boolean = readInt() == 1

/**
 * Writes the given [Boolean] value to the [Parcel] where _true_ is interpreted at 1 and _false_ as 0.
 */
fun Parcel.writeBool(value: Boolean) {
    // Paired with readBool, which treats only 1 as true; any other stored int reads back false.
    writeInt(if (value) 1 else 0)
}

/**
 * The product is truncated, not rounded, so 1.5 density with size 3 gives 4.
 */
inline fun Context.dp(size: Int) : Int = (density * size).toInt()

inline fun View?.logBounds(): String? = this?.run {
    "[${javaClass.simpleName}@${String.format("%08x", hashCode())} (${resName()}) $left,$top - $right,$bottom]"
}

/**
 * Prints the key/value pairs to a single string.
 *
 * > example: (key1, value1)(key2, value2)...
 */
fun Map<*, *>.getPrintableString(): String {
    var toPrint = ""
    for (entry in this) {
        val (key, value) = entry
        // Builds by string concatenation in iteration order, so the order follows the map's own
        // ordering and an empty map gives an empty string.
        toPrint += "($key, $value)"
    }
    return toPrint
}

/**
 * Checks if [Lifecycle.State.RESUMED] is current state of fragment because it can be in [Lifecycle.State.CREATED]
 * in the backstack
 */
val Fragment.isActiveFragment: Boolean get() = lifecycle.currentState == Lifecycle.State.RESUMED

/**
 * True if either value is null; the opposite of the condition under which the two-argument
 * guardLet runs its lambda.
 */
fun <A, B> hasSomeNull(a: A?, b: B?): Boolean = a == null || b == null
