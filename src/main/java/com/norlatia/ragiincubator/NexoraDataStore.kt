/*
 * Persists device, connection, display, sampling and BLE settings plus sensor and connection
 * histories in one private SharedPreferences file. Each property reads its key on every get and
 * writes it on every set through apply(), so nothing is cached in this object. Enum-valued
 * settings are stored by name and parsed back through each type's fromStored. The two histories
 * are stored as JSON array strings: sensor readings are replaced wholesale by saveReadings and
 * capped there, while connection events are appended by reading, trimming and rewriting the whole
 * array.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class NexoraDataStore(context: Context) {

    /**
     * Every key below lives in this one file, opened in private mode so only this app can read it.
     */
    private val preferences = context.getSharedPreferences("nexora.device.data", Context.MODE_PRIVATE)

    var deviceAddress: String?
        get() = preferences.getString(KEY_DEVICE_ADDRESS, null)
        set(value) = preferences.edit().putString(KEY_DEVICE_ADDRESS, value).apply()

    var deviceName: String?
        get() = preferences.getString(KEY_DEVICE_NAME, null)
        set(value) = preferences.edit().putString(KEY_DEVICE_NAME, value).apply()

    var connectionMode: ConnectionMode
        get() = ConnectionMode.fromStored(preferences.getString(KEY_CONNECTION_MODE, null))
        set(value) = preferences.edit().putString(KEY_CONNECTION_MODE, value.name).apply()

    var lastTransport: ConnectionMode
        get() = ConnectionMode.fromStored(preferences.getString(KEY_LAST_TRANSPORT, null))
        set(value) = preferences.edit().putString(KEY_LAST_TRANSPORT, value.name).apply()

    /**
     * An absent key reads as true, so auto-reconnect and background running are on until
     * explicitly turned off.
     */
    var autoReconnect: Boolean
        get() = preferences.getBoolean(KEY_AUTO_RECONNECT, true)
        set(value) = preferences.edit().putBoolean(KEY_AUTO_RECONNECT, value).apply()

    var runInBackground: Boolean
        get() = preferences.getBoolean(KEY_BACKGROUND, true)
        set(value) = preferences.edit().putBoolean(KEY_BACKGROUND, value).apply()

    var appearance: AppearancePreference
        get() = AppearancePreference.fromStored(preferences.getString(KEY_APPEARANCE, null))
        set(value) = preferences.edit().putString(KEY_APPEARANCE, value.name).apply()

    var accentPreference: AccentPreference
        get() = AccentPreference.fromStored(preferences.getString(KEY_ACCENT, null))
        set(value) = preferences.edit().putString(KEY_ACCENT, value.name).apply()

    /**
     * The elvis fallback only keeps the type non-null; an absent key already yields the default
     * unit.
     */
    var temperatureUnit: String
        get() = preferences.getString(KEY_TEMPERATURE_UNIT, "\u00b0C") ?: "\u00b0C"
        set(value) = preferences.edit().putString(KEY_TEMPERATURE_UNIT, value).apply()

    /**
     * Clamped on both write and read, so even a value stored out of range comes back bounded: 500
     * reads as 1000, 20000 as 10000, and an absent key as 2000.
     */
    var samplingIntervalMs: Int
        get() = preferences.getInt(KEY_SAMPLING_INTERVAL, 2_000).coerceIn(1_000, 10_000)
        set(value) = preferences.edit().putInt(KEY_SAMPLING_INTERVAL, value.coerceIn(1_000, 10_000)).apply()

    /**
     * Each UUID falls back to BleProfile.DEFAULT on its own, so a partly stored profile mixes
     * stored and default values; the setter writes all four in one edit so they are committed
     * together.
     */
    var bleProfile: BleProfile
        get() = BleProfile(
            serviceUuid = preferences.getString(KEY_BLE_SERVICE, BleProfile.DEFAULT.serviceUuid) ?: BleProfile.DEFAULT.serviceUuid,
            temperatureUuid = preferences.getString(KEY_BLE_TEMPERATURE, BleProfile.DEFAULT.temperatureUuid) ?: BleProfile.DEFAULT.temperatureUuid,
            humidityUuid = preferences.getString(KEY_BLE_HUMIDITY, BleProfile.DEFAULT.humidityUuid) ?: BleProfile.DEFAULT.humidityUuid,
            vocUuid = preferences.getString(KEY_BLE_VOC, BleProfile.DEFAULT.vocUuid) ?: BleProfile.DEFAULT.vocUuid,
        )
        set(value) = preferences.edit()
            .putString(KEY_BLE_SERVICE, value.serviceUuid)
            .putString(KEY_BLE_TEMPERATURE, value.temperatureUuid)
            .putString(KEY_BLE_HUMIDITY, value.humidityUuid)
            .putString(KEY_BLE_VOC, value.vocUuid)
            .apply()

    fun loadReadings(): List<SensorReading> {
        // No stored history yields an empty list without attempting to parse.
        val encoded = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(encoded)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // valueOf throws on an unknown kind name and getDouble or getLong throw on missing
                // fields; any such failure drops the whole history to empty rather than returning
                // the readable part.
                SensorReading(
                    kind = SensorKind.valueOf(item.getString("kind")),
                    value = item.getDouble("value"),
                    timestamp = item.getLong("timestamp"),
                )
            }.filter { it.value.isFinite() }
        } catch (exception: Exception) {
            Log.w("NEXORA", "Could not read local sensor history.", exception)
            emptyList()
        }
    }

    fun saveReadings(readings: List<SensorReading>) {
        val array = JSONArray()
        // Keeps only the last MAX_HISTORY entries of the list as given, so with 5200 readings the
        // first 200 are dropped; the stored array is replaced, not appended to.
        readings.takeLast(MAX_HISTORY).forEach { reading ->
            array.put(
                JSONObject()
                    .put("kind", reading.kind.name)
                    .put("value", reading.value)
                    .put("timestamp", reading.timestamp),
            )
        }
        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    /**
     * After removal the next loadReadings finds no key and returns an empty list.
     */
    fun clearReadings() = preferences.edit().remove(KEY_HISTORY).apply()

    fun loadConnectionEvents(): List<ConnectionEvent> {
        val encoded = preferences.getString(KEY_CONNECTION_HISTORY, null) ?: return emptyList()
        // Same recovery as loadReadings: a malformed or incomplete stored entry empties the whole
        // returned list.
        return try {
            val array = JSONArray(encoded)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                ConnectionEvent(
                    state = item.getString("state"),
                    detail = item.getString("detail"),
                    timestamp = item.getLong("timestamp"),
                )
            }
        } catch (exception: Exception) {
            Log.w("NEXORA", "Could not read local connection history.", exception)
            emptyList()
        }
    }

    fun recordConnectionEvent(event: ConnectionEvent) {
        // Keeps at most 99 earlier events before appending, so the stored list never exceeds
        // MAX_CONNECTION_EVENTS; with 100 stored the oldest is dropped. If the stored history
        // cannot be read, it is replaced by this event alone.
        val events = (loadConnectionEvents().takeLast(MAX_CONNECTION_EVENTS - 1) + event)
        val array = JSONArray()
        events.forEach { saved ->
            array.put(
                JSONObject()
                    .put("state", saved.state)
                    .put("detail", saved.detail)
                    .put("timestamp", saved.timestamp),
            )
        }
        preferences.edit().putString(KEY_CONNECTION_HISTORY, array.toString()).apply()
    }

    companion object {
        /**
         * Public, unlike the other constants, so callers can size their in-memory history to match
         * the stored cap.
         */
        const val MAX_HISTORY = 5_000
        private const val KEY_DEVICE_ADDRESS = "device.address"
        private const val KEY_DEVICE_NAME = "device.name"
        private const val KEY_CONNECTION_MODE = "connection.mode"
        private const val KEY_LAST_TRANSPORT = "connection.last_transport"
        private const val KEY_AUTO_RECONNECT = "connection.auto_reconnect"
        private const val KEY_CONNECTION_HISTORY = "connection.history"
        private const val KEY_BACKGROUND = "monitoring.run_in_background"
        private const val KEY_APPEARANCE = "appearance"
        private const val KEY_ACCENT = "appearance.accent"
        private const val KEY_TEMPERATURE_UNIT = "sensor.temperature_unit"
        private const val KEY_SAMPLING_INTERVAL = "sensor.sampling_interval_ms"
        private const val KEY_BLE_SERVICE = "ble.service"
        private const val KEY_BLE_TEMPERATURE = "ble.temperature"
        private const val KEY_BLE_HUMIDITY = "ble.humidity"
        private const val KEY_BLE_VOC = "ble.voc"
        private const val KEY_HISTORY = "sensor.history"
        /**
         * Cap applied only when recording, through the takeLast in recordConnectionEvent.
         */
        private const val MAX_CONNECTION_EVENTS = 100
    }
}
