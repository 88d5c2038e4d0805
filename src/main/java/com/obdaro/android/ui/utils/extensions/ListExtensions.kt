package com.obdaro.android.ui.utils.extensions

/**
 * Appends when position is past the end instead of throwing; position equal to size inserts at the
 * end as well.
 */
fun <T> MutableList<T>.insertOrAppend(element: T, position: Int) {
    if (this.size < position)
        this.add(element)
    else
        this.add(position, element)
}
