package com.ixrotor.android.mln.kotlin.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * Holds back writes to target properties until [open] is called. Each wrapped property keeps its
 * value while the gate is closed; opening pushes every held value to its target, and afterwards
 * reads and writes go straight to the target.
 */
class PropertyGate {
    private var isOpen = false
    private val properties = mutableListOf<GatedProperty<*>>()

    fun open() {
        if (isOpen) return
        isOpen = true
        properties.forEach { it.flush() }
    }

    fun <T> wrap(initial: T, target: KMutableProperty0<T>): ReadWriteProperty<Any?, T> =
        GatedProperty(initial, target).also { properties.add(it) }

    private inner class GatedProperty<T>(private var value: T, private val target: KMutableProperty0<T>) :
        ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = if (isOpen) target.get() else value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            if (isOpen) target.set(value)
        }

        fun flush() = target.set(value)
    }
}
