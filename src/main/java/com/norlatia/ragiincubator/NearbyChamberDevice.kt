/*
 * Bundles a Bluetooth device with its name, address, rssi and advertised service UUIDs; visible
 * within this module.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothDevice

internal data class NearbyChamberDevice(
    val device: BluetoothDevice,
    val name: String,
    val address: String,
    val rssi: Int,
    val advertisedServiceUuids: List<String>
)
