/*
 * Divider row data holding a width flag and a top margin; its id is just the flag as text.
 */
package com.obdaro.android.ui.homescreen.views.presenters

import com.ixrotor.android.mln.streams.adapter.StreamData

internal class HomeScreenDividerData(
    val wide: Boolean,
    val topMargin: Int) : StreamData, StreamData.Spannable
{
    override val id: String
        get() = "$wide"

    override val isWide: Boolean
        get() = wide
}
