package com.obdaro.android.ui.video.fragment

import androidx.fragment.app.Fragment
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * A property the fragment's options menu depends on: a real change asks the host activity to
 * rebuild the menu; setting the same value again does nothing.
 */
fun <T> changeWatcher(initial: T, fragment: Fragment): ReadWriteProperty<Any?, T> =
    Delegates.observable(initial) { _, old, new ->
        if (old != new) {
            fragment.activity?.invalidateOptionsMenu()
        }
    }
