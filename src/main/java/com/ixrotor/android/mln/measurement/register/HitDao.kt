package com.ixrotor.android.mln.measurement.register

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/**
 * The queue of hits waiting to be sent, oldest first.
 */
@Dao
interface HitDao {

    @Insert
    fun insert(hit: Hit)

    @Query("SELECT * FROM hit ORDER BY query_time LIMIT :limit")
    fun getOldest(limit: Int): List<Hit>

    @Delete
    fun delete(hits: List<Hit>)
}
