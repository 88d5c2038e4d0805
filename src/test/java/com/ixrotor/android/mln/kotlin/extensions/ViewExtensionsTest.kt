/*
 * Runs view helpers under Robolectric with a plain Application. bindOrHide hides a view for a
 * missing value and otherwise shows and binds it. placeView lays a measured child out inside its
 * margins from a cursor point and moves the cursor past it. The SharedPreferences delegates store
 * each property under its own name.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewExtensionsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bindOrHideHidesMissingValuesAndBindsTheOthers() {
        val view = TextView(context)

        view.bindOrHide(null as String?) { text = "never" }
        // A null value gives GONE; below, an empty string with keepSpace gives INVISIBLE, so the
        // view still takes up its space.
        assertEquals(View.GONE, view.visibility)
        view.bindOrHide("", keepSpace = true)
        assertEquals(View.INVISIBLE, view.visibility)

        view.bindOrHide("plain")
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("plain", view.text.toString())
        // Other value types bind through a receiver block that gets the value as it; the
        // two-argument form gets the view and the value.
        view.bindOrHide(3L) { text = "receiver $it" }
        assertEquals("receiver 3", view.text.toString())
        view.bindOrHide("x") { v, s -> v.text = "pair $s" }
        assertEquals("pair x", view.text.toString())
    }

    @Test
    fun placeViewLaysOutInsideMarginsAndMovesTheCursorPast() {
        val child = View(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(0, 0).apply { setMargins(1, 2, 3, 4) }
            measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
        }
        val cursor = Point(5, 6)

        child.placeView(cursor)

        // From cursor (5,6) with margins left 1 and top 2, the 10 by 20 child lands at (6,8) to
        // (16,28); the cursor then moves past the right and bottom margins to (16+3, 28+4) =
        // (19,32).
        assertEquals(listOf(6, 8, 16, 28), listOf(child.left, child.top, child.right, child.bottom))
        assertEquals(Point(19, 32), cursor)
        // Width of the margins is left plus right, 1+3; a view without margin params reports 0.
        assertEquals(4, child.margins.width)
        assertEquals(0, View(context).margins.height)
    }

    private class Settings(prefs: android.content.SharedPreferences) {
        var layer by prefs.stringDelegate()
        var opacity: Float? by prefs.floatDelegate()
    }

    @Test
    fun preferenceDelegatesStoreUnderThePropertyName() {
        val prefs = context.getSharedPreferences("delegates", Context.MODE_PRIVATE)
        val settings = Settings(prefs)
        assertNull(settings.opacity)

        settings.layer = "radar"
        settings.opacity = 0.5f
        assertEquals("radar", prefs.getString("layer", null))
        // A fresh Settings over the same prefs reads the stored value, so values live in the
        // preferences, not in the delegate.
        assertEquals(0.5f, Settings(prefs).opacity)

        settings.layer = null
        // Setting null removes the key instead of storing an empty value.
        assertFalse(prefs.contains("layer"))
    }
}
