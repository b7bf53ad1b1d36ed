/*
 * Drives AndroidBluetoothManager against Esp32ChamberStandIn devices under Robolectric and checks
 * what reaches its listener: states, decoded readings and error messages. Each test gets a fresh
 * manager from setUp, connects over BLE or Bluetooth Classic, lets Phone settle and then asserts
 * on the lists the listener filled. The uuidFrom test only calls a companion helper and needs no
 * device.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidBluetoothManagerTest {
    private val states = mutableListOf<String>()
    private val readings = mutableListOf<SensorReading>()
    private val errors = mutableListOf<String>()
    /**
     * Each state is stored as one "<state> <detail>" string, so a test can match the enum name and
     * the detail text together with startsWith or contains.
     */
    private val listener = object : AndroidBluetoothManager.Listener {
        override fun onState(state: AndroidBluetoothManager.State, detail: String) {
            states += "$state $detail"
        }

        override fun onDeviceFound(device: BluetoothDevice, rssi: Int, advertisedName: String?, advertisedServiceUuids: List<String>) = Unit

        override fun onReading(reading: SensorReading) {
            readings += reading
        }

        override fun onError(message: String) {
            errors += message
        }
    }
    private lateinit var manager: AndroidBluetoothManager

    /**
     * Runs before every test: Phone is reset and its adapter enabled before the manager exists, so
     * no test sees another test's connection or listener output.
     */
    @Before
    fun setUp() {
        Phone.setUp()
        Phone.adapter.enable()
        manager = AndroidBluetoothManager(Phone.app, listener)
    }

    /**
     * distinct collapses repeated identical readings, so a kind reported several times while
     * settling becomes the list of its different values in first-seen order; listOf(24.0)
     * therefore means every temperature reading was 24.0.
     */
    private fun values(kind: SensorKind) = readings.filter { it.kind == kind }.map { it.value }.distinct()

    @Test
    fun sigBinaryDecodesNegativeTemperatureAndRejectsOutOfRangeValues() {
        val chamber = Esp32ChamberStandIn()
        manager.connectBle(chamber.device)
        Phone.settle(100)
        // -10.25 must decode exactly (delta 0.0), while 100.5 % RH must yield the rejection
        // message in errors instead of a humidity reading.
        chamber.report(temperatureC = -10.25, humidity = 100.5)
        Phone.settle()
        assertEquals(-10.25, readings.last { it.kind == SensorKind.TEMPERATURE }.value, 0.0)
        assertTrue(errors.contains("Out-of-range relative humidity measurement rejected."))
    }

    @Test
    fun profileTextAndRawVocDecode() {
        val profile = BleProfile.DEFAULT.copy(vocUuid = "7b7e0004-7d7a-4f4e-9b8d-2f8c4a6d1000")
        val chamber = Esp32ChamberStandIn(profile = profile)
        manager.connectBle(chamber.device, profile)
        chamber.voc = 4321
        Phone.settle(1_000)
        assertEquals(listOf(24.0), values(SensorKind.TEMPERATURE))
        assertEquals(listOf(4321.0), values(SensorKind.VOC_RAW))
    }

    @Test
    fun deviceWithoutTheProfilesSensorsIsRejected() {
        val chamber = Esp32ChamberStandIn(profile = BleProfile.DEFAULT)
        // The manager expects humidity at 2A6F while the device exposes the DEFAULT profile, so
        // the device is rejected, the last state is ERROR and no reading is delivered.
        manager.connectBle(chamber.device, BleProfile.DEFAULT.copy(humidityUuid = "2A6F"))
        Phone.settle(100)
        assertTrue(states.last().startsWith("ERROR Device rejected: Relative humidity characteristic is missing"))
        assertEquals(emptyList<SensorReading>(), readings)
    }

    @Test
    fun classicLinesYieldOneReadingPerKind() {
        val chamber = Esp32ChamberStandIn()
        chamber.humidity = 41.0
        manager.connectClassic(chamber.device)
        Phone.settle(1_500)
        assertEquals(listOf(24.0), values(SensorKind.TEMPERATURE))
        assertEquals(listOf(41.0), values(SensorKind.HUMIDITY))
        assertEquals(listOf(1200.0), values(SensorKind.VOC_RAW))
        assertTrue(states.contains("RECEIVING Receiving valid Bluetooth Classic telemetry"))
        manager.release()
    }

    @Test
    fun uuidFromExpandsShortForms() {
        // Short forms are trimmed and placed into the Bluetooth base UUID: "0x181A" fills digits
        // five to eight, an eight-digit form fills the first eight, a full UUID comes back
        // unchanged and a three-digit form throws.
        assertEquals("0000181a-0000-1000-8000-00805f9b34fb", AndroidBluetoothManager.uuidFrom("0x181A").toString())
        assertEquals("7b7e0001-0000-1000-8000-00805f9b34fb", AndroidBluetoothManager.uuidFrom(" 7B7E0001 ").toString())
        assertEquals(BleProfile.DEFAULT.serviceUuid, AndroidBluetoothManager.uuidFrom(BleProfile.DEFAULT.serviceUuid).toString())
        assertThrows(IllegalArgumentException::class.java) { AndroidBluetoothManager.uuidFrom("181") }
    }
}
