package com.ixrotor.android.mln.kotlin.extensions.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged

/**
 * A gate that will open or close when the gate liveData receiver is updated.
 */
fun <T> LiveData<Boolean>.gate(data: LiveData<T>): LiveData<T> {
    return MediatorLiveData<T>().apply {
        // Only real changes of the gate reach the block, so a repeated true never adds the same
        // source twice and a repeated false never removes it twice.
        addSource(this@gate.distinctUntilChanged()) {
            if (it) {
                addSource(data) {
                    value = it
                }
            } else {
                removeSource(data)
            }
        }
    }
}
