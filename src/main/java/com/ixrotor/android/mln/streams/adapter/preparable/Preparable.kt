package com.ixrotor.android.mln.streams.adapter.preparable

/**
 * A presenter that must load something before its item is worth showing.
 */
interface Preparable {
    /**
     * Starts preparing; the listener is told once the item can be shown.
     */
    fun prepare(listener: PrepListener)

    fun cancelPrepare()

    interface PrepListener {
        /**
         * The presenter has what it needs.
         */
        fun onPrepComplete()

        /**
         * Preparation goes on in the background and the item may be shown meanwhile.
         */
        fun onPrepBackgrounded()
    }
}
