/*
 * Covers local history: samples and events stored through the chamber database DAO and shown in
 * History and Analytics, the live readings and connection events NexoraDataStore keeps in shared
 * preferences, and the caps and parsing of those stored lists. Most tests fill the DAO or the
 * store first, then launch the activity and check the screen or the UI state. The last two tests
 * call the DAO and the store directly.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * These are getters, so each use looks the DAO or store up again, which always happens after
     * setUp has reset Phone.
     */
    private val dao get() = ChamberDatabase.get(Phone.app).chamberDao()
    private val store get() = NexoraDataStore(Phone.app)

    @Before
    fun setUp() = Phone.setUp()

    private fun shows(activity: SmartChamberActivity, text: String) =
        assertTrue(text, Phone.screenText(activity).contains(text))

    @Test
    fun storedSamplesShowInHistoryAndAnalytics() {
        val now = System.currentTimeMillis()
        runBlocking {
            // Three samples are 1, 2 and 3 minutes old and one is 2 hours old. History lists all
            // four, but Analytics counts only the recent three: min 20.0, avg (20+22+27)/3 = 23.0,
            // max 27.0.
            listOf(20.0, 22.0, 27.0).forEachIndexed { i, value -> dao.insertSample(ChamberSample("A", "TEMPERATURE", value, now - 60_000L * (i + 1))) }
            dao.insertSample(ChamberSample("A", "TEMPERATURE", 5.0, now - 2 * 60 * 60_000L))
        }
        val activity = Phone.launch().get()
        Phone.tap(activity, "R\nHistory")
        assertEquals(4, activity.uiState.value.samples.size)
        Phone.tap(activity, "A\nAnalytics")
        shows(activity, "Temperature (°C): 3 samples\nmin 20.0 · avg 23.0 · max 27.0")
        // Inserted while Analytics is already open. The settle lets the screen pick up the new
        // humidity row without a relaunch.
        runBlocking { dao.insertSample(ChamberSample("A", "HUMIDITY", 50.0, now)) }
        Phone.settle()
        shows(activity, "Relative humidity (% RH): 1 samples\nmin 50.0")
    }

    @Test
    fun recordedEventShowsInHistory() {
        val activity = Phone.launch().get()
        activity.recordEvent("device_restart", "ESP32 boot counter changed from 1 to 2.")
        Phone.tap(activity, "R\nHistory")
        shows(activity, "device_restart · ESP32 boot counter changed from 1 to 2.")
    }

    @Test
    fun liveReadingsSurviveARestartUntilCleared() {
        store.runInBackground = false
        val chamber = Esp32ChamberStandIn()
        store.deviceAddress = chamber.address
        Phone.adapter.enable()
        val first = Phone.launch()
        Phone.settle(3_000)
        val live = first.get().uiState.value.liveSamples
        assertTrue(live.size >= 4)
        // The first activity is fully destroyed and reconnecting is switched off, so the second
        // launch can only show readings restored from the store.
        first.pause().stop().destroy()
        store.autoReconnect = false
        val activity = Phone.launch().get()
        assertEquals(live, activity.uiState.value.liveSamples)
        Phone.tap(activity, "M\nMonitor")
        // With no reconnect, the Monitor still shows the earlier BLE connection event.
        shows(activity, "· CONNECTED · BLE GATT connected")
        Phone.tap(activity, "S\nSettings")
        Phone.tap(activity, "Clear local history")
        // Clearing history empties both the UI state and the stored readings.
        assertEquals(emptyList<ChamberSample>(), activity.uiState.value.liveSamples)
        assertEquals(emptyList<SensorReading>(), store.loadReadings())
    }

    @Test
    fun daoCutoffsKeepRowsAtTheCutoffAndDuplicatesAbort(): Unit = runBlocking {
        listOf(999L, 1_000L, 1_001L).forEach {
            dao.insertSample(ChamberSample("A", "HUMIDITY", 40.0, it))
            dao.insertEvent(ChamberEvent(type = "connection", detail = "$it", timestamp = it))
        }
        // samplesSince keeps the row exactly at the cutoff and returns rows oldest first, while
        // events come newest first.
        assertEquals(listOf(1_000L, 1_001L), dao.samplesSince(1_000L).map { it.timestamp })
        assertEquals(listOf("1001", "1000"), dao.observeEventsSince(1_000L).first().map { it.detail })
        // Deleting before 1,000 removes only the row at 999 and keeps the one at the cutoff.
        dao.deleteSamplesBefore(1_000L)
        dao.deleteEventsBefore(1_000L)
        assertEquals(listOf(1_000L, 1_001L), dao.samplesSince(0L).map { it.timestamp })
        assertEquals(2, dao.observeEventsSince(0L).first().size)
        assertThrows(SQLiteConstraintException::class.java) {
            // A second sample with the same device, kind and timestamp aborts the insert even
            // though its value differs.
            runBlocking { dao.insertSample(ChamberSample("A", "HUMIDITY", 41.0, 1_000L)) }
        }
    }

    @Test
    fun localHistoriesAreCappedAndAMalformedOneReadsEmpty() {
        // The 5,200 readings have timestamps 0 to 5,199, and only the newest 5,000 are kept, so
        // the first is 200. Of 101 connection events, the oldest (#0) is dropped.
        store.saveReadings((0 until 5_200).map { SensorReading(SensorKind.HUMIDITY, 40.0, it.toLong()) })
        val readings = store.loadReadings()
        assertEquals(5_000, readings.size)
        assertEquals(200L, readings.first().timestamp)
        repeat(101) { store.recordConnectionEvent(ConnectionEvent("CONNECTED", "#$it", it.toLong())) }
        assertEquals(listOf("#1", "#100"), store.loadConnectionEvents().let { listOf(it.first().detail, it.last().detail) })
        // One entry with an unknown kind makes the whole stored list read as empty, not just that
        // entry.
        Phone.app.getSharedPreferences("nexora.device.data", Context.MODE_PRIVATE).edit()
            .putString("sensor.history", """[{"kind":"TEMPERATURE","value":1,"timestamp":1},{"kind":"PRESSURE","value":1,"timestamp":2}]""")
            .commit()
        assertEquals(emptyList<SensorReading>(), store.loadReadings())
    }
}
