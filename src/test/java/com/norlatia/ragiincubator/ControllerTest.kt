/*
 * Checks the target and status exchange with the chamber's controller service and the parsing
 * rules of ControllerProtocol and ControllerStatus. setUp stores the chamber's address and enables
 * the adapter, so the launched activity connects by itself during the 2 s settle. The UI tests
 * then tap buttons or drive the chamber directly, and read screen text, the UI state and recorded
 * events. The last three tests call the parsers directly and do not use the activity.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothGattCharacteristic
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
class ControllerTest {
    private lateinit var chamber: Esp32ChamberStandIn
    private lateinit var activity: SmartChamberActivity

    @Before
    fun setUp() {
        Phone.setUp()
        Phone.adapter.enable()
        chamber = Esp32ChamberStandIn()
        NexoraDataStore(Phone.app).apply {
            runInBackground = false
            deviceAddress = chamber.address
        }
        activity = Phone.launch().get()
        Phone.settle(2_000)
    }

    private fun shows(text: String) = assertTrue(text, Phone.screenText(activity).contains(text))

    private fun setTarget37_5() {
        // The test expects five taps on the minus sign (U+2212) to take the starting target down
        // to 37.5 °C.
        repeat(5) { Phone.tap(activity, "\u2212") }
        Phone.tap(activity, "Set target")
    }

    @Test
    fun sentTargetIsConfirmedAndShown() {
        setTarget37_5()
        shows("Confirmed target: 37.5 °C")
        shows("Target confirmed by ESP32.")
        // The chamber accepted the target, and its heater is on because 24.0 °C is below 37.5.
        assertEquals(37.5, chamber.targetC, 0.0)
        assertTrue(chamber.heaterOn)
    }

    @Test
    fun outOfRangeRequestIsRejectedByTheChamber() {
        // Writes 75.0 straight to the chamber's target characteristic over the app's last GATT
        // connection. That value is above MAX_TARGET_C, so the chamber answers
        // ERR:TARGET_OUT_OF_RANGE.
        val gatt = shadowOf(chamber.device).bluetoothGatts.last()
        gatt.writeCharacteristic(chamber.target, "75.0".toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        Phone.settle()
        shows("ESP32 rejected target: TARGET_OUT_OF_RANGE.")
    }

    @Test
    fun unconfirmedTargetTimesOut() {
        chamber.silent = true
        setTarget37_5()
        shows("Waiting for the ESP32 to confirm 37.5 °C.")
        // With no acknowledgement after 5 s, the target counts as unconfirmed and the pending
        // value is cleared.
        Phone.settle(5_000)
        shows("The ESP32 did not confirm the target 37.5 °C.")
        assertNull(activity.uiState.value.pendingTargetC)
    }

    @Test
    fun framedRejectionIsShownAndRecorded() {
        chamber.silent = true
        setTarget37_5()
        // The chamber is silent, so the only answer is this framed ACK, which carries the app's
        // pending sequence number. The reason HEATER_FAULT is expected as "HEATER FAULT", both on
        // screen and in the recorded event.
        chamber.acknowledge("NEXORA/1|ACK|${activity.uiState.value.pendingTargetSequence}|REJECTED|HEATER_FAULT")
        Phone.settle()
        shows("ESP32 rejected target: HEATER FAULT.")
        val events = runBlocking { activity.dao.observeEventsSince(0L).first() }
        assertEquals("HEATER FAULT", events.single { it.type == "target_rejected" }.detail)
    }

    @Test
    fun lockoutShowsAsUnsafe() {
        // The lockout notifies a status line with SAFETY=LOCKOUT,LOCKOUT=OVERTEMP and the heater
        // off.
        chamber.lockout("OVERTEMP")
        Phone.settle()
        shows("UNSAFE")
        shows("Lockout: OVERTEMP")
        shows("Ready: no")
    }

    @Test
    fun restartRecordsDeviceRestart() {
        // A restart raises the chamber's boot counter from 1 to 2 and notifies a new boot frame,
        // and the event detail names both counts.
        chamber.restart()
        Phone.settle()
        val events = runBlocking { activity.dao.observeEventsSince(0L).first() }
        assertEquals("ESP32 boot counter changed from 1 to 2.", events.single { it.type == "device_restart" }.detail)
    }

    @Test
    fun statusLinesInBothFormats() {
        // Lower-case keys, spaces and the stray "x" are tolerated. The expected results drop
        // hum=101, target=37.3 and heater=warm while keeping temp=37.5.
        val status = ControllerProtocol.parseStatus(" temp=37.5, hum=101, target=37.3, heater=warm, sensor=ok, safety=normal, lockout=none, x ")!!
        assertEquals(37.5, status.temperatureC)
        assertNull(status.humidityPercent)
        assertNull(status.targetC)
        assertNull(status.heater)
        assertTrue(status.ready)
        assertFalse(status.unsafe)
        // A line with no recognised status field gives null.
        assertNull(ControllerProtocol.parseStatus("VERSION=2"))
        // Framed form: NEXORA/1|STATUS|heater|sensor|uptime|boot. SENSOR_FAULT is expected to map
        // to sensor ERROR, not ready and unsafe.
        val framed = ControllerProtocol.parseStatus("NEXORA/1|STATUS|HEATER_READY|SENSOR_FAULT|12|3")!!
        assertEquals("ERROR", framed.sensor)
        assertFalse(framed.ready)
        assertTrue(framed.unsafe)
        assertTrue(ControllerProtocol.parseStatus("NEXORA/1|STATUS|HEATER_READY|SENSOR_OK|12|3")!!.ready)
        // The heater token must be upper case to count as ready, and a frame with one field short
        // gives null.
        assertFalse(ControllerProtocol.parseStatus("NEXORA/1|STATUS|heater_ready|SENSOR_OK|12|3")!!.ready)
        assertNull(ControllerProtocol.parseStatus("NEXORA/1|STATUS|HEATER_READY|SENSOR_OK|12"))
    }

    @Test
    fun targetsAndAcknowledgements() {
        // 22.5 is accepted with spaces and a TARGET= prefix, but 22.3 is not. 0.5 and 60.5 fall
        // outside the allowed range.
        assertEquals(22.5, ControllerProtocol.parseTarget(" TARGET=22.5 "))
        assertNull(ControllerProtocol.parseTarget("22.3"))
        assertNull(ControllerProtocol.parseTarget("0.5"))
        assertNull(ControllerProtocol.parseTarget("60.5"))
        // The acknowledgement prefix is accepted in any case, but a negative value or trailing
        // text rejects the whole line.
        assertEquals(37.5, ControllerProtocol.parseTargetAcknowledgement("ok:target=37.5"))
        assertNull(ControllerProtocol.parseTargetAcknowledgement("OK:TARGET=-5"))
        assertNull(ControllerProtocol.parseTargetAcknowledgement("OK:TARGET=37.5 later"))
        assertTrue(ControllerProtocol.isTargetRejection(" err:LOCKOUT"))
    }

    @Test
    fun readyAndUnsafeRules() {
        // legacyHeaterReady makes a status ready even with sensor ERROR, while safety LOCKOUT
        // blocks ready even with sensor OK. A status is unsafe when safety is LOCKOUT or the
        // lockout is anything other than NONE, and is not unsafe with default fields.
        assertTrue(ControllerStatus("", sensor = "ERROR", legacyHeaterReady = true).ready)
        assertFalse(ControllerStatus("", sensor = "OK", safety = "LOCKOUT").ready)
        assertTrue(ControllerStatus("", safety = "LOCKOUT").unsafe)
        assertTrue(ControllerStatus("", lockout = "SENSOR_FAILURE").unsafe)
        assertFalse(ControllerStatus("", safety = "NORMAL", lockout = "NONE").unsafe)
        assertFalse(ControllerStatus("").unsafe)
    }
}
