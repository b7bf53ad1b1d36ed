/*
 * Declares the Room database for the sample and event tables and keeps one shared instance per
 * process, built on first use.
 */
package com.norlatia.ragiincubator

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Thirty days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds Int
 * range; the 30L keeps the whole product in Long.
 */
const val HISTORY_RETENTION_MS: Long = 30L * 24 * 60 * 60 * 1000

@Database(
    entities = [ChamberSample::class, ChamberEvent::class],
    version = 1,
    exportSchema = false,
)
abstract class ChamberDatabase : RoomDatabase() {
    abstract fun chamberDao(): ChamberDao

    companion object {
        // Lazily built, process-wide database instance (double-checked locking).
        @Volatile
        private var instance: ChamberDatabase? = null

        fun get(context: Context): ChamberDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ChamberDatabase::class.java,
                    "nexora-smart-chamber.db",
                ).build().also { instance = it }
            }
    }
}
