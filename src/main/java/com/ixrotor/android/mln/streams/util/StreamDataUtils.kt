package com.ixrotor.android.mln.streams.util

import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.streams.adapter.StreamData

object StreamDataUtils {
    /**
     * Starts a toString with the item's class name and id.
     */
    @JvmStatic
    fun toStringHelper(data: StreamData): MoreObjects.ToStringHelper =
        MoreObjects.toStringHelper(data).add("id", data.id)

    @JvmStatic
    fun isWide(data: StreamData): Boolean = data is StreamData.Spannable && data.isWide

    @JvmStatic
    fun isMovable(data: StreamData): Boolean = data is StreamData.Movable && data.isMovable()

    @JvmStatic
    fun isRouterRemovable(data: StreamData): Boolean = data is StreamData.RouterRemovable && data.isRemovable()

    /**
     * The neighbour the item must stay next to, or null when it guards neither.
     */
    @JvmStatic
    fun getGuardingDirection(data: StreamData): StreamData.Guardable.Direction? =
        (data as? StreamData.Guardable)?.guardingDirection
}
