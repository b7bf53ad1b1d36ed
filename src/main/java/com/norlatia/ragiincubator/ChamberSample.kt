/*
 * One reading per row; device address, kind and timestamp together form the key, so each such
 * triple is unique.
 */
package com.norlatia.ragiincubator

import androidx.room.Entity

@Entity(tableName = "samples", primaryKeys = ["deviceAddress", "kind", "timestamp"])
data class ChamberSample(
    val deviceAddress: String,
    val kind: String,
    val value: Double,
    val timestamp: Long,
)
