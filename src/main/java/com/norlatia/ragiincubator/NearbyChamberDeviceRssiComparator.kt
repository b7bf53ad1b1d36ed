/*
 * Sorts nearby devices so the strongest signal comes first.
 */
package com.norlatia.ragiincubator

internal class NearbyChamberDeviceRssiComparator : Comparator<NearbyChamberDevice> {
    /**
     * The arguments are swapped to give descending rssi, so -40 sorts before -70.
     */
    override fun compare(a: NearbyChamberDevice, b: NearbyChamberDevice): Int = compareValues(b.rssi, a.rssi)
}
