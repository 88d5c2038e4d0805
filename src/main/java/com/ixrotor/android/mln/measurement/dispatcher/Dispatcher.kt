package com.ixrotor.android.mln.measurement.dispatcher

import com.ixrotor.android.mln.measurement.register.Hit
import com.ixrotor.android.mln.measurement.register.HitDao
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Sends the stored hits, in batches, oldest first, and deletes each batch once the service took
 * it. A failed batch stays stored for the next wake up.
 */
class Dispatcher(private val service: GoogleAnalyticsService, private val hitDao: HitDao) {

    private val dispatching = AtomicBoolean(false)

    /**
     * Runs on the caller's thread until the queue is empty; a call while another is dispatching
     * returns at once, since that one goes on until the queue is empty.
     */
    fun wakeUp() {
        if (!dispatching.compareAndSet(false, true)) return
        try {
            while (true) {
                val hits = hitDao.getOldest(BATCH_SIZE)
                if (hits.isEmpty()) return
                val response = service.batch(hits.joinToString("\n", transform = ::withQueueTime)).execute()
                if (!response.isSuccessful) {
                    Timber.w("Dispatcher: batch of %d hits refused with HTTP %d", hits.size, response.code())
                    return
                }
                hitDao.delete(hits)
                Timber.d("Dispatcher: sent %d hits", hits.size)
            }
        } catch (e: IOException) {
            Timber.w(e, "Dispatcher: sending failed, hits kept")
        } finally {
            dispatching.set(false)
        }
    }

    /**
     * The queue time ("qt") tells the service how long ago the hit happened.
     */
    private fun withQueueTime(hit: Hit): String =
        "${hit.queryParams}&qt=${System.currentTimeMillis() - hit.queryTime}"

    private companion object {
        /** The most hits the batch endpoint takes in one request. */
        const val BATCH_SIZE = 20
    }
}
