package com.norlatia.ragiincubator

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private lateinit var chamber: Esp32ChamberStandIn
    private val service get() = Phone.service.get()
    /**
     * A getter builds a new NexoraDataStore on every access, so each read reflects what was last
     * written by the test, service or activity.
     */
    private val store get() = NexoraDataStore(Phone.app)
    private val notifications get() = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.adapter.enable()
        chamber = Esp32ChamberStandIn()
        store.deviceAddress = chamber.address
    }

    private fun monitoring(): SmartChamberActivity = Phone.launch().get().also { Phone.settle(2_000) }

    private fun text(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    /**
     * The fixed startId 7 lets startCommandsAreCheckedInOrder check that stopSelf was called with
     * this same id.
     */
    private fun start(intent: Intent?) = service.onStartCommand(intent, 0, 7)

    @Test
    fun notificationShowsTheReadings() {
        monitoring()
        assertTrue(service.isBackgroundServiceActive())
        assertEquals("Temp: 24.0°C / Target: 24.0°C · RH: 45.0% · Heater: OFF", text(2601))
    }

    @Test
    fun lockoutAlertsOnceAndConnectionIsStoredOnce() {
        monitoring()
        chamber.lockout("OVERTEMP")
        // After the lockout the test expects the alert text, exactly one safety_lockout and one
        // connection event despite 3,000 of settling, and a freshly launched activity whose
        // controller is not ready.
        Phone.settle(3_000)
        assertEquals("ESP32 reported OVERTEMP. Check the chamber immediately.", text(2602))
        val events = runBlocking { service.dao.observeEventsSince(0L).first() }
        assertEquals(1, events.count { it.type == "safety_lockout" })
        assertEquals(1, events.count { it.type == "connection" })
        assertFalse(Phone.launch().get().uiState.value.controllerReady)
    }

    @Test
    fun activityShowsTheServicesReadingsOnceBound() {
        // The first activity is destroyed before the report, so 31.5 can only reach the next
        // activity through the service it binds to.
        monitoring().also { Phone.launch().pause().stop().destroy() }
        chamber.report(temperatureC = 31.5)
        val activity = Phone.launch().get()
        assertTrue(activity.uiState.value.backgroundServiceActive)
        assertTrue(Phone.screenText(activity).contains("Temperature: 31.5 °C"))
    }

    @Test
    fun disconnectStopsTheServiceAndRemovesTheNotification() {
        val activity = monitoring()
        // Tap labels must match the screen text exactly, including the newline between the letter
        // and the tab name.
        Phone.tap(activity, "M\nMonitor")
        Phone.tap(activity, "Disconnect")
        assertNull(notifications.getNotification(2601))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(AndroidBluetoothManager.State.DISCONNECTED, activity.uiState.value.connection)
    }

    @Test
    fun settingsSwitchesGoThroughTheService() {
        val activity = monitoring()
        Phone.tap(activity, "S\nSettings")
        Phone.tap(activity, "Auto reconnect")
        assertFalse(store.autoReconnect)
        // Turning off Run in background ends the service's background mode, yet the connection
        // stays RECEIVING.
        Phone.tap(activity, "Run in background")
        Phone.settle(2_000)
        assertFalse(service.isBackgroundServiceActive())
        assertFalse(activity.uiState.value.backgroundServiceActive)
        assertEquals(AndroidBluetoothManager.State.RECEIVING, activity.uiState.value.connection)
    }

    @Test
    fun startCommandsAreCheckedInOrder() {
        // Order of checks: ACTION_STOP stops at once; a null intent with auto reconnect off stops
        // with id 7; ACTION_CONNECT with background running off is not sticky; only with it on
        // does the service return START_STICKY and become active.
        assertEquals(Service.START_NOT_STICKY, start(Intent(BackgroundMonitoringService.ACTION_STOP)))
        assertTrue(shadowOf(service).isStoppedBySelf)
        store.autoReconnect = false
        assertEquals(Service.START_NOT_STICKY, start(null))
        assertEquals(7, shadowOf(service).stopSelfId)
        store.runInBackground = false
        assertEquals(Service.START_NOT_STICKY, start(Intent(BackgroundMonitoringService.ACTION_CONNECT)))
        assertFalse(service.isBackgroundServiceActive())
        store.runInBackground = true
        assertEquals(Service.START_STICKY, start(Intent(BackgroundMonitoringService.ACTION_CONNECT)))
        assertTrue(service.isBackgroundServiceActive())
    }

    @Test
    fun reconnectBacksOff() {
        start(Intent(BackgroundMonitoringService.ACTION_CONNECT))
        Phone.settle(1_000)
        Phone.adapter.disable()
        chamber.dropLink()
        // With the adapter off nothing reconnects; after enabling, 9,000 more still shows only the
        // first GATT and a second appears within the next 1,000, so the retry lands between 16,500
        // and 17,500 settled after the drop.
        Phone.settle(7_500)
        assertEquals(1, shadowOf(chamber.device).bluetoothGatts.size)
        Phone.adapter.enable()
        Phone.settle(9_000)
        assertEquals(1, shadowOf(chamber.device).bluetoothGatts.size)
        Phone.settle(1_000)
        assertEquals(2, shadowOf(chamber.device).bluetoothGatts.size)
    }

    @Test
    fun noReconnectAfterDeviceRejected() {
        store.bleProfile = BleProfile.DEFAULT
        // The stranger advertises a service UUID that differs from the stored DEFAULT profile, so
        // it is rejected, and 70,000 of settling must still show only the first GATT.
        val stranger = Esp32ChamberStandIn(address = "24:6F:28:1A:00:09", profile = BleProfile.DEFAULT.copy(serviceUuid = "7b7e00ff-7d7a-4f4e-9b8d-2f8c4a6d1000"))
        start(Intent(BackgroundMonitoringService.ACTION_CONNECT).putExtra(BackgroundMonitoringService.EXTRA_DEVICE_ADDRESS, stranger.address))
        Phone.settle(70_000)
        assertEquals(1, shadowOf(stranger.device).bluetoothGatts.size)
    }
}
