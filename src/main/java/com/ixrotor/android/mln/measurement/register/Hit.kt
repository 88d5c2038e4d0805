/*
 * Row type for one stored hit: its query parameter string, a key and a creation time.
 */
package com.ixrotor.android.mln.measurement.register

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults give each new hit a random UUID key and the current epoch milliseconds.
 */
@Entity(tableName = "hit")
data class Hit(
    @ColumnInfo(name = "query_params")
    val queryParams : String,

    @PrimaryKey
    @ColumnInfo(name = "id")
    val id : String = UUID.randomUUID().toString(),

    @ColumnInfo(name = "query_time")
    val queryTime : Long = System.currentTimeMillis()
)
