/*
 * Orders items by SensorReading timestamp, oldest first, and throws ClassCastException for any
 * other type.
 */
package com.norlatia.ragiincubator

class TimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as SensorReading
        b as SensorReading
        return a.timestamp.compareTo(b.timestamp)
    }
}
