package com.ixrotor.android.mln.content

import rx.Observable

/**
 * Applies transform when condition holds (checked once, as the chain is built); otherwise the
 * observable passes unchanged.
 */
fun <T> Observable<T>.conditional(condition: () -> Boolean, transform: (Observable<T>) -> Observable<T>): Observable<T> =
        if (condition()) transform(this) else this
