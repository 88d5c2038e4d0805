package com.ixrotor.android.mln.kotlin.extensions.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Merges the last values of two LiveData sources with [merge] into a single live data.
 * Only non-null merge results are emitted.
 ***/
class CombineMediator<T, V, R>(first: LiveData<T>, second: LiveData<V>, merge: ((T?, V?) -> R?))
: MediatorLiveData<R>() {
    /**
     * Last value seen from each source; null until that source first emits, and merge receives it
     * as null.
     */
    private var firstValue: T? = null
    private var secondValue: V? = null

    init {
        addSource(first) {
            firstValue = it

            // Runs on every emission of either source, so merge must cope with the other side
            // still being null.
            val mergeValue = merge(it, secondValue)
            // A null merge result leaves the previous combined value in place rather than clearing
            // it.
            if (mergeValue != null) {
                this.value = mergeValue
            }
        }

        addSource(second) {
            secondValue = it

            val mergeValue = merge(firstValue, it)
            if (mergeValue != null) {
                this.value = mergeValue
            }
        }
    }
}
