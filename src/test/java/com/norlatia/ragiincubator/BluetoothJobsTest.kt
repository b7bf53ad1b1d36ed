/*
 * Exercises the app's Bluetooth scan and connect flow under Robolectric. Phone launches
 * SmartChamberActivity, and each Esp32ChamberStandIn made in a test advertises and answers on the
 * shadowed adapter. A test creates its devices first, then launches, scans or taps, and calls
 * Phone.settle before it reads screen text, the UI state, the data store or the database. setUp
 * resets Phone and turns background running off in the store before any launch.
 */
package com.norlatia.ragiincubator

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    /**
     * Lazy, so the default chamber exists only in tests that use it, and only after setUp has
     * reset Phone. Tests that build their own devices, or none, get no extra advertiser.
     */
    private val chamber by lazy { Esp32ChamberStandIn() }

    @Before
    fun setUp() {
        Phone.setUp()
        NexoraDataStore(Phone.app).runInBackground = false
    }

    private fun scanned(): SmartChamberActivity = Phone.launch().get().also(Phone::scan)

    /**
     * chamber.let creates the lazy chamber before the scan so that it shows up in the results. The
     * 3 s settle after tapping its name leaves time to connect and receive telemetry.
     */
    private fun connected(): SmartChamberActivity = chamber.let { scanned() }.also {
        Phone.tap(it, chamber.name)
        Phone.settle(3_000)
    }

    /**
     * The expected text is also the assertion message, so a failure names the text that was
     * missing.
     */
    private fun SmartChamberActivity.shows(text: String) = assertTrue(text, Phone.screenText(this).contains(text))

    @Test
    fun scanAsksForBluetoothThenListsDevicesStrongestFirstAndPairedOnes() {
        Esp32ChamberStandIn(address = "24:6F:28:1A:00:02", name = "Far chamber", rssi = -80)
        Esp32ChamberStandIn(address = "24:6F:28:1A:00:03", name = "Near chamber", rssi = -40)
        chamber.pair()
        val activity = scanned()
        assertTrue(Phone.adapter.isEnabled)
        val screen = Phone.screenText(activity)
        // The expected screen order is -40 dBm, then the default chamber at -55 dBm, then -80 dBm.
        // Sorting the list by position on screen must leave it unchanged.
        val order = listOf("Near chamber\n24:6F:28:1A:00:03 · -40 dBm", "ELVORA Chamber\n24:6F:28:1A:00:01 · -55 dBm", "Far chamber")
        assertEquals(order, order.sortedBy { screen.indexOf(it) })
        // Once paired, the default chamber is also listed with "paired" in place of its signal
        // strength.
        activity.shows("ELVORA Chamber\n24:6F:28:1A:00:01 · paired")
        // The empty-scan test reaches its end message after 11 s, so 12 s is enough here for the
        // scan to complete.
        Phone.settle(12_000)
        activity.shows("DISCONNECTED · Scan complete · select a device to connect.")
    }

    @Test
    fun emptyScanSaysSo() {
        val activity = scanned()
        Phone.settle(11_000)
        activity.shows("DISCONNECTED · No BLE devices found.")
    }

    @Test
    fun tappingADeviceSavesAndConnectsItUntilDisconnected() {
        val activity = connected()
        assertEquals(chamber.address, activity.store.deviceAddress)
        assertEquals(ConnectionMode.BLE, activity.store.lastTransport)
        activity.shows("RECEIVING · Receiving valid BLE telemetry")
        activity.shows("Device: ELVORA Chamber")
        Phone.tap(activity, "Disconnect")
        // Still disconnected 70 s later, so a disconnect by the user is not followed by an
        // automatic reconnect.
        Phone.settle(70_000)
        activity.shows("DISCONNECTED · Disconnected by user")
    }

    @Test
    fun savedDeviceConnectsAtStart() {
        // Storing the address before launch makes the activity connect at start without any scan.
        NexoraDataStore(Phone.app).deviceAddress = chamber.address
        Phone.adapter.enable()
        val activity = Phone.launch().get()
        Phone.settle(3_000)
        assertEquals(AndroidBluetoothManager.State.RECEIVING, activity.uiState.value.connection)
    }

    @Test
    fun liveReadingsArriveByBleAndByClassicLines() {
        chamber.pair()
        val activity = connected()
        // The negative value checks that a temperature below zero is shown with its sign.
        chamber.report(temperatureC = -10.0, humidity = 55.5)
        Phone.settle()
        Phone.tap(activity, "H\nHome")
        activity.shows("Temperature: -10.0 °C")
        activity.shows("Humidity: 55.5 % RH")
        Phone.tap(activity, "M\nMonitor")
        Phone.tap(activity, "Disconnect")
        // After the BLE disconnect, tapping the paired row connects again, and the test expects
        // CLASSIC as the transport.
        Phone.tap(activity, "· paired")
        chamber.report(temperatureC = 30.5)
        // Over Classic the readings arrive as the text line the chamber writes every second, so
        // this settle takes at least one of those lines.
        Phone.settle(2_000)
        assertEquals(ConnectionMode.CLASSIC, activity.store.lastTransport)
        assertEquals(30.5, activity.uiState.value.temperature?.value)
        // VOC 1200 is the chamber's default count. The default profile has no VOC characteristic,
        // so this value can only come from the Classic line.
        assertTrue(activity.uiState.value.liveSamples.any { it.kind == SensorKind.VOC_RAW.name && it.value == 1200.0 })
    }

    @Test
    fun droppedLinkIsRetriedUntilItConnects() {
        val activity = connected()
        chamber.dropLink()
        Phone.settle()
        assertEquals(AndroidBluetoothManager.State.DISCONNECTED, activity.uiState.value.connection)
        Phone.settle(3_000)
        assertEquals(AndroidBluetoothManager.State.RECEIVING, activity.uiState.value.connection)
        // The attempt counter is back to 0 once the link is receiving again.
        assertEquals(0, activity.reconnectAttempts)
    }

    @Test
    fun oneSampleAMinutePerKindReachesTheDatabase() {
        val activity = connected()
        // 61.5 s spans a sample at the start and one a minute later, so two per kind. No VOC row
        // appears because BLE without a profile carries only temperature and humidity.
        Phone.settle(61_500)
        val kinds = runBlocking { activity.dao.samplesSince(0L) }.groupingBy { it.kind }.eachCount()
        assertEquals(mapOf("TEMPERATURE" to 2, "HUMIDITY" to 2), kinds)
    }
}
