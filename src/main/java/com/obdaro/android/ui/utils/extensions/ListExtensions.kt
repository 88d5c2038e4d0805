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

/** The same insertion, called with the list as the first argument. */
@JvmName("insertOrAppendTo")
fun <T> insertOrAppend(list: MutableList<T>, element: T, position: Int) = list.insertOrAppend(element, position)
