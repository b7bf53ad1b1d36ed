/*
 * A Room row in the events table; with id 0, Room assigns the key on insert.
 */
package com.norlatia.ragiincubator

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class ChamberEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val type: String,
    val detail: String,
    val timestamp: Long,
)
