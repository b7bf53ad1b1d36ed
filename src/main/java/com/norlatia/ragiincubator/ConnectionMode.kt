/*
 * Connection modes with display labels; a stored name maps back by exact enum name, else
 * AUTOMATIC.
 */
package com.norlatia.ragiincubator

enum class ConnectionMode(
    val label: String,
) {
    AUTOMATIC("Automatic"),
    CLASSIC("Bluetooth Classic"),
    BLE("BLE"),
    ;

    companion object {
        fun fromStored(
            value: String?,
        ): ConnectionMode = entries.firstOrNull {
            it.name == value
        } ?: AUTOMATIC
    }
}
