/*
 * Room access to the samples and events tables, offering inserts plus reads and deletes filtered
 * by a timestamp cutoff.
 */
package com.norlatia.ragiincubator

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChamberDao {
    /**
     * Uses the default conflict strategy, so a second sample with the same device, kind and
     * timestamp makes the insert fail.
     */
    @Insert
    suspend fun insertSample(sample: ChamberSample)

    @Query("SELECT * FROM samples WHERE timestamp >= :cutoff ORDER BY timestamp ASC")
    suspend fun samplesSince(cutoff: Long): List<ChamberSample>

    /**
     * Returns the same rows as samplesSince, oldest first, and emits again whenever the samples
     * table changes.
     */
    @Query("SELECT * FROM samples WHERE timestamp >= :cutoff ORDER BY timestamp ASC")
    fun observeSamplesSince(cutoff: Long): Flow<List<ChamberSample>>

    @Insert
    suspend fun insertEvent(event: ChamberEvent)

    /**
     * Events come newest first, unlike samples.
     */
    @Query("SELECT * FROM events WHERE timestamp >= :cutoff ORDER BY timestamp DESC")
    fun observeEventsSince(cutoff: Long): Flow<List<ChamberEvent>>

    /**
     * The delete is strict, so a row stamped exactly at the cutoff stays and the >= reads still
     * see it.
     */
    @Query("DELETE FROM samples WHERE timestamp < :cutoff")
    suspend fun deleteSamplesBefore(cutoff: Long)

    @Query("DELETE FROM events WHERE timestamp < :cutoff")
    suspend fun deleteEventsBefore(cutoff: Long)
}
