/*
 * Groups the service and characteristic UUID strings for a Bluetooth LE profile; DEFAULT sets the
 * service, temperature and humidity UUIDs and keeps the vocUuid default.
 */
package com.norlatia.ragiincubator

data class BleProfile(
    val serviceUuid: String,
    val temperatureUuid: String,
    val humidityUuid: String,
    val vocUuid: String = "",
) {
    companion object {
        val DEFAULT = BleProfile(
            serviceUuid = "7b7e0001-7d7a-4f4e-9b8d-2f8c4a6d1000",
            temperatureUuid = "7b7e0002-7d7a-4f4e-9b8d-2f8c4a6d1000",
            humidityUuid = "7b7e0003-7d7a-4f4e-9b8d-2f8c4a6d1000",
        )
    }
}
