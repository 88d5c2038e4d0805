/*
 * Tests two kinds of property delegate. PropertyGate keeps writes to wrapped properties away from
 * their target until it is opened, then writes through. The weak-reference delegates let go of a
 * value once nothing else holds it.
 */
package com.ixrotor.android.mln.kotlin.extensions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DelegatesTest {
    private class Target {
        var mapType = "none"
        var opacity = 0f
    }

    private class Gated(target: Target, gate: PropertyGate) {
        var mapType by gate.wrap("standard", target::mapType)
        var opacity by gate.wrap(0.66f, target::opacity)
    }

    @Test
    fun gateHoldsValuesUntilOpenedThenWritesThrough() {
        val target = Target()
        val gate = PropertyGate()
        val gated = Gated(target, gate)

        gated.mapType = "satellite"
        assertEquals("satellite", gated.mapType)
        // Before the gate opens, a write is held by the gate: reads return the new value while the
        // target keeps its own.
        assertEquals("none", target.mapType)

        gate.open()
        assertEquals("satellite", target.mapType)
        // Opening writes every wrapped value to the target, including opacity's default of 0.66f,
        // which was never set.
        assertEquals(0.66f, target.opacity)

        gated.opacity = 0.5f
        assertEquals(0.5f, target.opacity)
        target.mapType = "hybrid"
        // Once open, reads come from the target itself, so a direct change to the target shows
        // through.
        assertEquals("hybrid", gated.mapType)
    }

    private class Holder(value: Any) {
        var weak: Any? by WeakRef(value)
        val checked: Any by CheckedWeakRef(value)
    }

    @Test
    fun weakRefsLetTheirValueGo() {
        var value: Any? = Any()
        val holder = Holder(value!!)
        assertSame(value, holder.weak)
        assertSame(value, holder.checked)

        value = null
        // One System.gc() call does not guarantee a collection, so the test tries up to 20 times,
        // 10 ms apart, until the reference clears.
        repeat(20) {
            if (holder.weak != null) {
                System.gc()
                Thread.sleep(10)
            }
        }
        assertNull(holder.weak)
        val failure = runCatching { holder.checked }.exceptionOrNull()
        // The checked delegate throws IllegalStateException instead of returning null once the
        // value is gone.
        assertEquals(IllegalStateException::class.java, failure?.javaClass)
    }
}
