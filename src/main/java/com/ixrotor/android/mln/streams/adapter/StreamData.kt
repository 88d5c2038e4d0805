package com.ixrotor.android.mln.streams.adapter

/**
 * An item of a stream. The adapter picks the extension that renders it by its class and asks the
 * extension's presenter factory whether it can take it.
 */
interface StreamData {
    /**
     * Identifies the item in the stream; the adapter derives its item ids from it.
     */
    val id: String

    /**
     * Items that may take the full width of a multi-column stream.
     */
    interface Spannable {
        val isWide: Boolean
    }

    /**
     * Spannable items whose width the layout may switch.
     */
    interface Flexible : Spannable {
        fun isFlexible(): Boolean
        fun setWide(wide: Boolean)
    }

    /**
     * Items holding resources (native ads, ad views) that must be released.
     */
    interface Destroyable {
        fun destroy()
    }

    /**
     * Items that can take themselves out of the stream through the [Remover] given by their owner.
     */
    interface Removable {
        val remover: Remover
        fun removeSelf()
    }

    fun interface Remover {
        fun remove(data: StreamData)
    }

    /**
     * Items the user may remove through a [StreamRouter.Remover] (e.g. by swiping).
     */
    interface RouterRemovable {
        fun isRemovable(): Boolean
    }

    /**
     * Items the user may drag to another position.
     */
    interface Movable {
        fun isMovable(): Boolean
    }

    /**
     * Items that must not be separated from their neighbour on the [guardingDirection] side, e.g.
     * by an injected ad.
     */
    interface Guardable {
        val guardingDirection: Direction

        enum class Direction {
            PREVIOUS,
            NEXT
        }
    }
}
