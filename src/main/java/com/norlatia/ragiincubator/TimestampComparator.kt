/*
 * Orders readings by timestamp, oldest first.
 */
package com.norlatia.ragiincubator

class TimestampComparator : Comparator<SensorReading> {
    override fun compare(a: SensorReading, b: SensorReading): Int {
        return a.timestamp.compareTo(b.timestamp)
    }
}
