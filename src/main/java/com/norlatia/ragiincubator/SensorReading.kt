/*
 * One sensor sample: its kind, numeric value and Long timestamp.
 */
package com.norlatia.ragiincubator

data class SensorReading(
    val kind: SensorKind,
    val value: Double,
    val timestamp: Long,
)
