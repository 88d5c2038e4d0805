/*
 * Sealed set of callbacks for routing StreamData: accepting or dismissing, removing, and moving
 * relative to a target item.
 */
package com.ixrotor.android.mln.streams.adapter

sealed interface StreamRouter{
    interface Acceptor : StreamRouter{
        fun acceptData(data: StreamData)
        fun dismissData(data: StreamData)
    }
    interface Remover : StreamRouter{
        fun removeData(data: StreamData)
    }
    interface Mover : StreamRouter{
        fun moveData(source: StreamData, target: StreamData)
    }
}
