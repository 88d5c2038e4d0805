/*
 * Room database for the hit table, reached through one lazily created, process-wide instance that
 * hands out HitDao.
 */
package com.ixrotor.android.mln.measurement.register

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Hit::class], version = 2, exportSchema = true)
abstract class GAHitsRegister : RoomDatabase() {

    abstract fun hitDao() : HitDao

    companion object{
        @Volatile private var instance: GAHitsRegister? = null

        /**
         * The volatile read skips the lock once built; the second check under the lock stops two
         * threads each building a database.
         */
        fun getInstance(context: Context): GAHitsRegister =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, GAHitsRegister::class.java, "GAHitsRegister.db")
                .build()
    }
}
