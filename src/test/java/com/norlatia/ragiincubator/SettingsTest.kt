/*
 * Checks the Settings section and the NexoraDataStore values behind it: appearance, the
 * temperature unit, a custom BLE profile used by the next connection, the battery exemption
 * request, and the defaults, clamps and fallbacks the store applies to raw preference values.
 * Tests open Settings through the section button and act through Phone, then read the store or the
 * preferences file directly.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.provider.Settings
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val store get() = NexoraDataStore(Phone.app)
    /**
     * Same preferences file the store reads from, so tests can write raw values and see how the
     * store interprets them.
     */
    private val preferences get() = Phone.app.getSharedPreferences("nexora.device.data", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Phone.setUp()
        store.runInBackground = false
    }

    private fun settings() = Phone.launch().get().also { Phone.tap(it, "S\nSettings") }

    @Test
    fun appearanceRecoloursTheScreen() {
        val activity = settings()
        Phone.choose(activity, "Dark")
        val heading = Phone.find(activity, "Appearance")
        // The heading colour under Dark is kept so that it can be compared after switching to
        // Light.
        val darkText = heading.currentTextColor
        Phone.choose(activity, "Light")
        assertFalse(activity.uiState.value.darkTheme)
        assertEquals(AppearancePreference.LIGHT, store.appearance)
        assertTrue(darkText != heading.currentTextColor)
    }

    @Test
    fun fahrenheitConvertsReadings() {
        val chamber = Esp32ChamberStandIn()
        store.deviceAddress = chamber.address
        Phone.adapter.enable()
        val activity = settings()
        Phone.choose(activity, "°F")
        Phone.settle(2_000)
        Phone.tap(activity, "H\nHome")
        // The chamber reports its default 24.0 °C, which becomes 24 × 9/5 + 32 = 75.2 °F.
        assertTrue(Phone.screenText(activity).contains("Temperature: 75.2 °F"))
    }

    @Test
    fun savedProfileIsUsedByTheNextScanAndConnect() {
        val profile = BleProfile("7b7e1001-7d7a-4f4e-9b8d-2f8c4a6d1000", "2A1F", "7b7e1003-7d7a-4f4e-9b8d-2f8c4a6d1000")
        // The profile gives the temperature UUID in short form, but the chamber uses the full form
        // built on the Bluetooth base UUID. Connecting therefore only succeeds if the app expands
        // the short UUID the same way.
        val chamber = Esp32ChamberStandIn(profile = profile.copy(temperatureUuid = "00002a1f-0000-1000-8000-00805f9b34fb"))
        val activity = settings()
        val fields = Phone.visibleViews(activity.window.decorView).filterIsInstance<EditText>()
        // The fields are filled in screen order: service, temperature, humidity, then a blank VOC
        // UUID.
        listOf(profile.serviceUuid, profile.temperatureUuid, profile.humidityUuid, "").zip(fields).forEach { (value, field) -> field.setText(value) }
        Phone.tap(activity, "Save profile")
        assertEquals(profile, store.bleProfile)
        Phone.scan(activity)
        Phone.tap(activity, chamber.name)
        Phone.settle(2_000)
        assertEquals(AndroidBluetoothManager.State.RECEIVING, activity.uiState.value.connection)
    }

    @Test
    fun batteryButtonAsksForTheExemption() {
        Phone.tap(settings(), "Allow unrestricted battery use")
        val intent = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The exemption request names this app through a package: URI.
        assertEquals("package:com.norlatia.ragiincubator", intent.dataString)
    }

    @Test
    fun storeDefaultsClampsAndFallbacks() {
        preferences.edit().clear().commit()
        assertEquals(null, store.deviceAddress)
        assertEquals(ConnectionMode.AUTOMATIC, store.connectionMode)
        assertTrue(store.autoReconnect && store.runInBackground)
        assertEquals(AppearancePreference.DARK, store.appearance)
        assertEquals(AccentPreference.FOREST, store.accentPreference)
        assertEquals("°C", store.temperatureUnit)
        assertEquals(2_000, store.samplingIntervalMs)
        assertEquals(BleProfile.DEFAULT, store.bleProfile)
        // Writing 500 ms stores the lower bound of 1,000. Reading a stored 30,000 gives the upper
        // bound of 10,000.
        store.samplingIntervalMs = 500
        assertEquals(1_000, preferences.getInt("sensor.sampling_interval_ms", 0))
        preferences.edit().putInt("sensor.sampling_interval_ms", 30_000).commit()
        assertEquals(10_000, store.samplingIntervalMs)
        store.bleProfile = BleProfile("a", "b", "c", "d")
        // Removing one key makes only that UUID fall back to its default, and the other profile
        // fields are kept.
        preferences.edit().remove("ble.humidity").commit()
        assertEquals(BleProfile("a", "b", BleProfile.DEFAULT.humidityUuid, "d"), store.bleProfile)
        // A value that is not an exact stored name ("Light", an unknown mode or accent) reads back
        // as that setting's default.
        preferences.edit().putString("appearance", "Light").putString("connection.mode", "WIFI").putString("appearance.accent", "NEON").commit()
        assertEquals(AppearancePreference.DARK, store.appearance)
        assertEquals(ConnectionMode.AUTOMATIC, store.connectionMode)
        assertEquals(AccentPreference.FOREST, store.accentPreference)
    }
}
