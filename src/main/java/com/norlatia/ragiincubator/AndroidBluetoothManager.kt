/*
 * Connects to a temperature and humidity sensor, optionally with a target-setting controller, over
 * either Bluetooth Classic serial or BLE GATT, and reports everything through a single Listener.
 * On the Classic path, a background thread reads text lines and pulls out temperature, humidity
 * and VOC values with regular expressions. On the BLE path, service discovery picks sensor
 * characteristics from the standard environmental service and a configurable profile. Those
 * characteristics, an MTU request and any controller reads or subscriptions then go into a queue
 * that runs one GATT request at a time, and read-only sensors are polled on a timer. Every connect
 * first calls disconnect(), which bumps connectionGeneration and clears the current gatt.
 * Timeouts, the reader thread and GATT callbacks compare against that counter or against gatt, so
 * work left over from an older connection does nothing.
 */
package com.norlatia.ragiincubator

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.round

/**
 * Only the application context is kept. Every outcome, including failures, reaches the caller
 * through listener rather than through return values or exceptions, except requestTarget's
 * sequence number.
 */
class AndroidBluetoothManager(
    context: Context,
    private val listener: Listener,
) {
    /**
     * onReading is always posted to the main thread. The other callbacks run directly on whichever
     * thread raised them: the caller's thread, the single I/O executor thread, or a GATT callback
     * thread.
     */
    interface Listener {
        fun onState(state: State, detail: String)
        /**
         * Called once per change in an address's observed name or advertised service UUIDs during
         * a scan, not once per advertisement packet.
         */
        fun onDeviceFound(
            device: BluetoothDevice,
            rssi: Int,
            advertisedName: String?,
            advertisedServiceUuids: List<String>,
        )
        fun onReading(reading: SensorReading)
        /**
         * Fires only when the device exposes a writable dedicated target characteristic together
         * with a status characteristic that can be read, notified or indicated.
         */
        fun onControllerAvailable() {}
        /**
         * Receives the trimmed status text, and only after ControllerProtocol.parseStatus has
         * accepted it.
         */
        fun onControllerStatus(status: String) {}
        /**
         * Receives trimmed acknowledgement text that starts with one of the accepted prefixes
         * checked in handleCharacteristic.
         */
        fun onCommandAcknowledgement(acknowledgement: String) {}
        /**
         * Receives the value that ControllerProtocol.parseTarget parsed from a read or
         * notification of the dedicated target characteristic.
         */
        fun onConfirmedTarget(targetC: Double) {}
        fun onError(message: String)
    }

    /**
     * RECEIVING is reported again on every accepted reading. ERROR is usually paired with an
     * onError call carrying the details.
     */
    enum class State { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, RECEIVING, ERROR }

    /**
     * Equality of this data class is what suppresses repeated scan reports. The UUID list is
     * stored distinct and sorted, so a different advertisement order does not count as a change.
     */
    private data class ScanObservation(
        val name: String?,
        val serviceUuids: List<String>,
    )

    private val appContext = context.applicationContext
    /**
     * Null when the device has no Bluetooth hardware; every public entry point checks for that
     * case.
     */
    private val adapter: BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Runs connect timeouts, the scan timeout, read polling and the delivery of readings.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs both the blocking Classic connect and the read loop that follows it, so
     * a newer connectClassic task waits until the older loop exits. Closing the socket in
     * disconnect() makes the blocking read fail, which ends that loop.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private var scanCallback: ScanCallback? = null
    private var scanTimeout: Runnable? = null
    private var connectTimeout: Runnable? = null
    /**
     * Keyed by device address. It is cleared at the start of each scan and read later during GATT
     * discovery to log what the device advertised.
     */
    private val scanResults = ConcurrentHashMap<String, ScanObservation>()

    /**
     * Incremented by disconnect() and by the Classic connect timeout. Asynchronous work captures
     * this value at its start and treats any later mismatch as a sign that its connection has been
     * abandoned.
     */
    @Volatile private var connectionGeneration = 0L
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * True while one GATT request is waiting for its callback. The matching callback clears it,
     * and kickGattQueue will not start anything while it is set.
     */
    @Volatile private var operationInFlight = false
    /**
     * Holds the UUID of the pending request, or mtuOperationId while an MTU request is pending.
     * Only onMtuChanged actually checks it.
     */
    @Volatile private var inFlightUuid: UUID? = null
    /**
     * Pending GATT requests, consumed from the front. addFirst is used to put the MTU request
     * ahead of reads that were queued before it.
     */
    private val operations = LinkedBlockingDeque<GattOperation>()
    /**
     * Sensor characteristics that can be read but cannot notify or indicate. scheduleReadPoll
     * re-reads them on every tick.
     */
    private val readableCharacteristics = mutableListOf<BluetoothGattCharacteristic>()
    private var readPoll: Runnable? = null
    /**
     * Clamped to 1 000–10 000 ms by connectBle.
     */
    private var samplingIntervalMs = 2_000L
    /**
     * Set only when the dedicated target characteristic is writable. requestTarget prefers it over
     * legacyCommandCharacteristic.
     */
    private var targetCharacteristic: BluetoothGattCharacteristic? = null
    private var legacyCommandCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Runs from 1 to 65 535 and then wraps back to 1, so 0 is never issued.
     */
    private var nextCommandSequence = 1

    /**
     * These short forms are expanded by uuidFrom; for example, "181A" becomes
     * 0000181a-0000-1000-8000-00805f9b34fb.
     */
    private val officialEnvironmentalService = uuidFrom("181A")
    private val officialEnvironmentalTemperature = uuidFrom("2A6E")
    private val officialEnvironmentalHumidity = uuidFrom("2A6F")
    /**
     * Candidate controller services, checked in list order. The first one the connected device
     * exposes is the only one searched for the target, status, command and acknowledgement
     * characteristics.
     */
    private val controllerServiceUuids = listOf(
        UUID.fromString("7b6e0001-7c3a-4f8b-9d21-4a6e786f7261"),
        UUID.fromString("7b7e0010-7d7a-4f4e-9b8d-2f8c4a6d1000"),
    )
    private val controllerTarget = UUID.fromString("7b6e0002-7c3a-4f8b-9d21-4a6e786f7261")
    /**
     * Status may arrive on either UUID, depending on which controller service was found.
     */
    private val controllerStatus = setOf(
        UUID.fromString("7b6e0003-7c3a-4f8b-9d21-4a6e786f7261"),
        UUID.fromString("7b7e0012-7d7a-4f4e-9b8d-2f8c4a6d1000"),
    )
    private val legacyControllerCommand = UUID.fromString("7b7e0013-7d7a-4f4e-9b8d-2f8c4a6d1000")
    /**
     * Acknowledgements are likewise accepted on either of these UUIDs.
     */
    private val controllerAcknowledgement = setOf(
        UUID.fromString("7b6e0004-7c3a-4f8b-9d21-4a6e786f7261"),
        UUID.fromString("7b7e0014-7d7a-4f4e-9b8d-2f8c4a6d1000"),
    )
    /**
     * Client Characteristic Configuration descriptor. Writing it switches notifications or
     * indications on for the characteristic that owns it.
     */
    private val cccdId = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Serial Port Profile UUID, used to open the RFCOMM socket for the Classic path.
     */
    private val sppId = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /**
     * Returns false when there is no adapter.
     */
    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * Sorted by name, and by address when the name is null. For example, a device with no name
     * sorts by its address string among the other names.
     */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BluetoothDevice> =
        adapter?.bondedDevices.orEmpty().sortedBy { it.name ?: it.address }

    /**
     * Runs an unfiltered low-latency scan for SCAN_DURATION_MS. The profile is only used in the
     * log line. Filtering by service happens later, in onServicesDiscovered, not here.
     */
    @SuppressLint("MissingPermission")
    fun startBleScan(profile: BleProfile = BleProfile.DEFAULT) {
        // error() returns Unit, so "return error(...)" reports ERROR plus onError and then leaves
        // the function.
        val bluetooth = adapter ?: return error("This device does not have Bluetooth.")
        if (!bluetooth.isEnabled) return error("Bluetooth is disabled. Turn it on and try again.")
        // Cancels any previous scan callback and its pending timeout before starting a new scan.
        stopScan()
        val scanner = bluetooth.bluetoothLeScanner ?: return error("BLE scanning is unavailable.")
        // Cleared before the scan so that the timeout's "No BLE devices found" check reflects only
        // this scan.
        scanResults.clear()
        listener.onState(State.SCANNING, "Scanning all BLE advertisements; checking service UUIDs")
        Log.i(
            "NEXORA BLE",
            "Starting unfiltered BLE scan; compatible sensor services include 181A and ${profile.serviceUuid}",
        )
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address ?: return
                val scanRecord = result.scanRecord
                // Prefers the name in the scan record and falls back to device.name. Reading
                // device.name can throw SecurityException without connect permission, so that case
                // yields null. Blank names count as missing.
                val deviceName = scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                    ?: (
                        try {
                            result.device.name
                        } catch (_: SecurityException) {
                            null
                        }
                        )?.takeIf { it.isNotBlank() }
                val advertisedServiceUuids = scanRecord
                    ?.serviceUuids
                    .orEmpty()
                    .map { it.uuid.toString() }
                    .distinct()
                    .sorted()
                val observation = ScanObservation(
                    name = deviceName,
                    serviceUuids = advertisedServiceUuids,
                )
                // Skips the report when this address was last seen with the same name and UUIDs.
                // RSSI changes alone never cause a second onDeviceFound.
                if (scanResults[address] == observation) return
                scanResults[address] = observation
                Log.i(
                    "NEXORA BLE",
                    "Discovered name=${deviceName ?: "<missing>"} " +
                        "address=$address " +
                        "advertisedServiceUuids=${advertisedServiceUuids.joinToString().ifEmpty { "<none>" }} " +
                        "rssi=${result.rssi} callbackType=$callbackType",
                )
                listener.onDeviceFound(
                    result.device,
                    result.rssi,
                    deviceName,
                    advertisedServiceUuids,
                )
            }

            override fun onScanFailed(errorCode: Int) {
                // The scan callback is dropped before the error is reported, so a later
                // startBleScan starts from a clean state.
                stopScan()
                error("BLE scan failed ($errorCode). Check Bluetooth and permission settings.")
            }
        }
        // Stored before startScan so that stopScan, whether called from the timeout or by the
        // caller, can cancel this exact callback.
        scanCallback = callback
        try {
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // An empty filter list means every advertisement is delivered.
            scanner.startScan(emptyList(), settings, callback)
        } catch (_: SecurityException) {
            return error("Bluetooth scan permission is required.")
        } catch (_: IllegalStateException) {
            return error("BLE scanning is not currently available.")
        }
        // When the scan duration ends, the scan stops and the state returns to DISCONNECTED. The
        // detail text depends on whether any device was recorded.
        val timeout = Runnable {
            stopScan()
            if (scanResults.isEmpty()) {
                listener.onState(State.DISCONNECTED, "No BLE devices found.")
            } else {
                listener.onState(State.DISCONNECTED, "Scan complete · select a device to connect.")
            }
        }
        scanTimeout = timeout
        mainHandler.postDelayed(timeout, SCAN_DURATION_MS)
    }

    /**
     * Safe to call repeatedly. With no active scan, it only cancels the pending timeout and
     * returns.
     */
    @SuppressLint("MissingPermission")
    fun stopScan() {
        scanTimeout?.let(mainHandler::removeCallbacks)
        scanTimeout = null
        val callback = scanCallback ?: return
        try {
            adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: SecurityException) {
            // The stored callback is still cleared after this report, so the manager does not keep
            // a scan it can no longer stop.
            listener.onError("Bluetooth scan permission was revoked.")
        }
        scanCallback = null
    }

    @SuppressLint("MissingPermission")
    fun connectClassic(device: BluetoothDevice) {
        disconnect()
        // Captured after disconnect() has incremented the counter, so it identifies this attempt
        // only.
        val generation = connectionGeneration
        listener.onState(State.CONNECTING, "Connecting over Bluetooth Classic SPP")
        // Acts only if this attempt is still current and unconnected. It bumps the generation
        // itself, so that when the executor's connect then fails on the closed socket, the failure
        // is silent and the error is reported only once.
        val timeout = Runnable {
            if (generation == connectionGeneration && socket?.isConnected != true) {
                connectionGeneration++
                closeSocket()
                listener.onState(State.ERROR, "Bluetooth Classic connection timed out")
                listener.onError("ESP32 did not accept the Bluetooth Classic connection in time.")
            }
        }
        connectTimeout = timeout
        mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
        ioExecutor.execute {
            try {
                val bluetooth = adapter ?: throw IllegalStateException("Bluetooth is unavailable.")
                // An ongoing device discovery slows RFCOMM connections, so it is cancelled before
                // connecting.
                bluetooth.cancelDiscovery()
                val connected = device.createRfcommSocketToServiceRecord(sppId)
                // A disconnect may have happened while the socket was being created. In that case
                // the socket is closed and never published.
                if (generation != connectionGeneration) {
                    connected.close()
                    return@execute
                }
                // Published before the blocking connect(), so that the timeout or disconnect() can
                // close it and break the connect out of its wait.
                socket = connected
                connected.connect()
                // Checked again because disconnect() or the timeout can run while connect() is
                // blocked.
                if (generation != connectionGeneration) {
                    connected.close()
                    return@execute
                }
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.CONNECTED, "Bluetooth Classic socket connected")
                // Does not return until the connection ends, which keeps the executor thread busy
                // for the whole session.
                readClassicTelemetry(connected, generation)
            } catch (exception: Exception) {
                Log.w("NEXORA", "Bluetooth Classic connection attempt failed.", exception)
                // Failures caused by disconnect() or the timeout closing the socket arrive with a
                // changed generation and are only logged.
                if (generation == connectionGeneration) {
                    closeSocket()
                    listener.onState(State.ERROR, "Bluetooth Classic connection failed")
                    listener.onError(classicError(exception))
                }
            }
        }
    }

    /**
     * Parses each line independently with three patterns, so one line can carry several values.
     * For example, "Temp: 24.5, RH=51" delivers temperature 24.5 and humidity 51.0. Values outside
     * the accepted ranges are dropped without an error.
     */
    private fun readClassicTelemetry(connected: BluetoothSocket, generation: Long) {
        try {
            val reader = BufferedReader(InputStreamReader(connected.inputStream, Charsets.UTF_8))
            // The loop stops on a thread interrupt (from release), a newer connection generation,
            // a replaced socket, or a dropped link.
            while (
                !Thread.currentThread().isInterrupted &&
                generation == connectionGeneration &&
                connected === socket &&
                connected.isConnected
            ) {
                // readLine returns null at end of stream, which ends the session normally.
                val line = reader.readLine() ?: break
                val temperatureMatcher = TEMP_PATTERN.matcher(line)
                val humidityMatcher = HUMIDITY_PATTERN.matcher(line)
                val vocMatcher = VOC_PATTERN.matcher(line)
                var deliveredReading = false
                if (temperatureMatcher.find()) {
                    temperatureMatcher.group(1)?.toDoubleOrNull()
                        ?.takeIf { it in -100.0..200.0 }?.let {
                            deliverReading(SensorKind.TEMPERATURE, it); deliveredReading = true
                        }
                }
                if (humidityMatcher.find()) {
                    humidityMatcher.group(1)?.toDoubleOrNull()
                        ?.takeIf { it in 0.0..100.0 }?.let {
                            deliverReading(SensorKind.HUMIDITY, it); deliveredReading = true
                        }
                }
                if (vocMatcher.find()) {
                    vocMatcher.group(1)?.toDoubleOrNull()
                        ?.takeIf { it in 0.0..65535.0 }?.let {
                            deliverReading(SensorKind.VOC_RAW, it); deliveredReading = true
                        }
                }
                // RECEIVING is reported only for lines that yielded at least one accepted value.
                if (deliveredReading && generation == connectionGeneration) {
                    listener.onState(State.RECEIVING, "Receiving valid Bluetooth Classic telemetry")
                }
                // A line containing "unavailable" or "error" in any letter case counts as a sensor
                // fault only when it produced no valid reading.
                if (
                    !deliveredReading &&
                    (line.contains("unavailable", true) || line.contains("error", true))
                ) {
                    listener.onError("Sensor reported an unavailable or error state.")
                }
            }
        } catch (exception: Exception) {
            // Exceptions caused by a deliberate close arrive with a changed generation or a closed
            // socket and are not reported.
            if (generation == connectionGeneration && connected.isConnected) {
                listener.onError(classicError(exception))
            }
        } finally {
            try {
                connected.close()
            } catch (closeException: Exception) {
                Log.w("NEXORA", "Could not close Bluetooth socket.", closeException)
            }
            // Only the current session clears the socket field and reports DISCONNECTED. A stale
            // reader must not overwrite the state of a newer connection.
            if (generation == connectionGeneration) {
                if (socket === connected) socket = null
                listener.onState(State.DISCONNECTED, "Bluetooth Classic connection closed")
            }
        }
    }

    /**
     * Starts a direct LE GATT connection. The rest of the setup is driven by gattCallback:
     * services are discovered, then the operation queue is filled and started.
     */
    @SuppressLint("MissingPermission")
    fun connectBle(
        device: BluetoothDevice,
        profile: BleProfile = BleProfile.DEFAULT,
        readIntervalMs: Int = 2_000,
    ) {
        disconnect()
        // Read later by onServicesDiscovered to locate the profile's sensor characteristics.
        requestedProfile = profile
        // For example, 500 becomes 1 000 ms and 30 000 becomes 10 000 ms.
        samplingIntervalMs = readIntervalMs.coerceIn(1_000, 10_000).toLong()
        listener.onState(State.CONNECTING, "Connecting to BLE GATT server")
        // If the connection is still pending after CONNECT_TIMEOUT_MS, the gatt is closed through
        // closeGatt, which clears the gatt field so that later callbacks for it are ignored.
        val timeout = Runnable {
            gatt?.let {
                listener.onState(State.ERROR, "BLE connection timed out")
                listener.onError("The BLE device did not connect in time.")
                closeGatt(it)
            }
        }
        connectTimeout = timeout
        mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
        try {
            // autoConnect=false asks for an immediate connection attempt, and TRANSPORT_LE forces
            // LE on dual-mode devices. The gatt field is set here, and gattCallback ignores any
            // callback whose gatt does not match it.
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            // A null result means the connection never started, so the timeout is cancelled and
            // the failure reported at once.
            if (gatt == null) {
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.ERROR, "BLE connection could not be started")
                listener.onError("The BLE GATT connection could not be started.")
            }
        } catch (_: SecurityException) {
            connectTimeout?.let(mainHandler::removeCallbacks)
            connectTimeout = null
            listener.onState(State.ERROR, "Bluetooth permission required")
            listener.onError("Bluetooth connect permission is required.")
        }
    }

    /**
     * Rebuilds a device from a stored address. getRemoteDevice throws IllegalArgumentException for
     * a malformed address, which is reported rather than thrown.
     */
    @SuppressLint("MissingPermission")
    fun connectSaved(
        address: String,
        mode: ConnectionMode,
        profile: BleProfile = BleProfile.DEFAULT,
        readIntervalMs: Int = 2_000,
    ) {
        val bluetooth = adapter ?: return error("Bluetooth is unavailable.")
        if (!bluetooth.isEnabled) return error("Bluetooth is disabled.")
        try {
            val device = bluetooth.getRemoteDevice(address)
            if (mode == ConnectionMode.CLASSIC) connectClassic(device)
            else connectBle(device, profile, readIntervalMs)
        } catch (_: IllegalArgumentException) {
            error("The saved device address is invalid.")
        } catch (_: SecurityException) {
            error("Bluetooth connect permission is required.")
        }
    }

    @SuppressLint("MissingPermission")
    fun requestTarget(celsius: Double): Int? {
        val stepCount = celsius * 2.0
        // The step check accepts whole half-degrees. For example, 37.5 gives stepCount 75.0 and
        // passes, while 37.3 gives 74.6, which is 0.4 from 75 and is rejected.
        if (celsius.isInfinite() || celsius.isNaN() || celsius !in ControllerProtocol.MIN_TARGET_C..ControllerProtocol.MAX_TARGET_C ||
            abs(stepCount - round(stepCount)) > 0.0001
        ) {
            listener.onError("Target must be between 1°C and 60°C in 0.5°C increments.")
            return null
        }
        // "null.also { ... }" reports the error and then returns null.
        val currentGatt = gatt ?: return null.also {
            listener.onError("Connect to the ESP32 before requesting a target.")
        }
        val characteristic = targetCharacteristic
            ?: legacyCommandCharacteristic
            ?: return null.also {
                listener.onError("This ESP32 does not expose a Smart Chamber target command.")
            }
        val sequence = nextCommandSequence
        // For example, after 65 535 is issued the next sequence is 1. The counter advances even
        // when the plain-text format, which does not include it, is used.
        nextCommandSequence = if (nextCommandSequence == 65_535) 1 else nextCommandSequence + 1
        // Only the framed command uses tenths. For example, 37.5 becomes 375.
        val tenthsC = round(celsius * 10.0).toInt()
        // The dedicated target characteristic takes plain text; the legacy command channel takes a framed command.
        val value = if (characteristic.uuid == controllerTarget) {
            // Locale.US keeps the decimal point a '.' whatever the device locale is. For example,
            // 37.5 is sent as "37.5".
            String.format(Locale.US, "%.1f", celsius).toByteArray(Charsets.UTF_8)
        } else {
            "NEXORA/1|SET_TARGET|$sequence|$tenthsC".toByteArray(Charsets.UTF_8)
        }
        // The write is queued behind any pending reads or subscriptions. kickGattQueue starts it
        // immediately only if the queue is idle.
        operations.add(GattOperation.Write(characteristic, value))
        kickGattQueue(currentGatt)
        return sequence
    }

    /**
     * Increments the generation first, so that background work sees itself as stale before its
     * resources are closed. Closing the socket unblocks the Classic reader. The gatt field is
     * cleared before the old gatt is disconnected, so any callbacks it still sends fail the
     * identity check.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun disconnect() {
        connectionGeneration++
        stopScan()
        connectTimeout?.let(mainHandler::removeCallbacks)
        connectTimeout = null
        closeSocket()
        val oldGatt = gatt
        gatt = null
        // Discards all queued GATT work and characteristic bindings, so the next connection
        // rebuilds them from its own service discovery.
        operations.clear()
        readableCharacteristics.clear()
        characteristicMap.clear()
        operationInFlight = false
        inFlightUuid = null
        targetCharacteristic = null
        legacyCommandCharacteristic = null
        readPoll?.let(mainHandler::removeCallbacks)
        readPoll = null
        try {
            // disconnect() asks the remote side to drop the link, and close() then releases the
            // client resources.
            oldGatt?.disconnect()
            oldGatt?.close()
        } catch (_: SecurityException) {
            listener.onError("Bluetooth permission is required to disconnect.")
        }
    }

    @SuppressLint("MissingPermission")
    fun release() {
        disconnect()
        ioExecutor.shutdownNow()
    }

    /**
     * Re-arms itself every samplingIntervalMs for as long as currentGatt is still the active gatt.
     * A tick enqueues reads only when the queue is idle, so slow responses skip polls instead of
     * piling them up.
     */
    private fun scheduleReadPoll(currentGatt: BluetoothGatt) {
        readPoll?.let(mainHandler::removeCallbacks)
        // Nothing is scheduled when every sensor delivers updates by notification or indication.
        if (readableCharacteristics.isEmpty()) return
        readPoll = Runnable {
            if (currentGatt == gatt && !operationInFlight && operations.isEmpty()) {
                operations.addAll(readableCharacteristics.map { GattOperation.Read(it) })
                kickGattQueue(currentGatt)
            }
            // Rescheduled even after a skipped tick, so polling resumes once the queue drains.
            if (currentGatt == gatt) scheduleReadPoll(currentGatt)
        }
        mainHandler.postDelayed(readPoll!!, samplingIntervalMs)
    }

    /**
     * Maps a sensor characteristic's UUID to its kind, its SIG-binary flag and its raw-VOC flag.
     * handleCharacteristic uses it to decode readings, and UUIDs missing from the map are ignored.
     */
    private val characteristicMap = mutableMapOf<UUID, Triple<SensorKind, Boolean, Boolean>>()

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun kickGattQueue(currentGatt: BluetoothGatt) {
        // Android GATT allows one outstanding operation, so nothing starts while one is in flight.
        // The matching callback clears operationInFlight and calls this again to start the next
        // entry. GATT callbacks run on a binder thread while reads and target writes are queued on
        // the main thread, so the deque is a concurrent one and this shares a lock with disconnect().
        if (operationInFlight || currentGatt != gatt || operations.isEmpty()) return
        // Starting a request returns whether Android accepted it. A false result falls through to
        // the retry below, so one failed start does not stall the queue.
        val operation = operations.removeFirst()
        val started = when (operation) {
            is GattOperation.Read -> {
                operationInFlight = true
                inFlightUuid = operation.characteristic.uuid
                currentGatt.readCharacteristic(operation.characteristic)
            }
            is GattOperation.Write -> {
                // A characteristic that supports acknowledged writes gets WRITE_TYPE_DEFAULT.
                // Otherwise the write is sent without a response.
                val writeType = if (
                    operation.characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
                ) {
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                } else {
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }
                operationInFlight = true
                inFlightUuid = operation.characteristic.uuid
                // From Android 13, the write takes the value directly and returns a status code.
                // Older versions need the value and write type stored on the shared characteristic
                // object first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    currentGatt.writeCharacteristic(
                        operation.characteristic,
                        operation.value,
                        writeType,
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        operation.characteristic.writeType = writeType
                        operation.characteristic.value = operation.value
                        currentGatt.writeCharacteristic(operation.characteristic)
                    }
                }
            }
            is GattOperation.RequestMtu -> {
                operationInFlight = true
                // Sentinel id so onMtuChanged can tell that the MTU request is the in-flight operation.
                inFlightUuid = mtuOperationId
                currentGatt.requestMtu(operation.size)
            }
            is GattOperation.Subscribe -> {
                // operationInFlight is set inside writeDescriptor, not here. If enabling
                // notification fails or the characteristic has no CCCD, the error is reported and
                // the queue moves on.
                val characteristic = operation.characteristic
                inFlightUuid = characteristic.uuid
                val notificationEnabled = currentGatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(cccdId)
                if (notificationEnabled && descriptor != null) {
                    // A characteristic that supports both indication and notification is
                    // subscribed with indication.
                    val useIndication = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                    writeDescriptor(
                        currentGatt,
                        descriptor,
                        if (useIndication) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    )
                } else {
                    listener.onError("Could not subscribe to ${characteristic.uuid}.")
                    false
                }
            }
        }
        // Clears the in-flight markers and tries the next entry at once. The recursion is bounded
        // by the number of queued entries.
        if (!started) {
            operationInFlight = false
            inFlightUuid = null
            kickGattQueue(currentGatt)
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeDescriptor(
        currentGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ): Boolean {
        operationInFlight = true
        inFlightUuid = descriptor.characteristic.uuid
        @Suppress("DEPRECATION")
        return run {
            descriptor.value = value
            currentGatt.writeDescriptor(descriptor)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray?) {
        val data = bytes ?: return
        if (characteristic.uuid in controllerStatus) {
            val status = String(data, Charsets.UTF_8).trim()
            if (ControllerProtocol.parseStatus(status) != null) {
                listener.onControllerStatus(status)
            } else {
                listener.onError("Invalid Smart Chamber controller status received.")
            }
            return
        }
        if (characteristic.uuid in controllerAcknowledgement) {
            val acknowledgement = String(data, Charsets.UTF_8).trim()
            // Accepted forms are the framed ACK prefix, an exact "READY", or the prefixes
            // "OK:TARGET=" and "ERR:" in any letter case. Anything else is reported as invalid.
            if (acknowledgement.startsWith("NEXORA/1|ACK|") ||
                acknowledgement == "READY" ||
                acknowledgement.startsWith("OK:TARGET=", ignoreCase = true) ||
                acknowledgement.startsWith("ERR:", ignoreCase = true)
            ) {
                listener.onCommandAcknowledgement(acknowledgement)
            } else {
                listener.onError("Invalid Smart Chamber command acknowledgement received.")
            }
            return
        }
        if (characteristic.uuid == controllerTarget) {
            val confirmedTarget = ControllerProtocol.parseTarget(String(data, Charsets.UTF_8))
            if (confirmedTarget != null) listener.onConfirmedTarget(confirmedTarget)
            else listener.onError("ESP32 returned an invalid confirmed target.")
            return
        }
        // Destructures the (kind, sigBinary, rawVoc) triple stored during discovery. UUIDs missing
        // from the map are ignored.
        val (kind, sigBinary, rawVoc) = characteristicMap[characteristic.uuid] ?: return
        // Text decoding applies only when neither binary flag is set.
        val text = if (!sigBinary && !rawVoc) String(data, Charsets.UTF_8).trim() else ""
        val parsed = if (sigBinary || rawVoc) {
            // Binary sensor values must be exactly 2 bytes long. Any other length parses as null
            // and is reported as an invalid measurement.
            if (data.size != 2) null else {
                // Little-endian 16-bit value; SIG temperature is signed, SIG values are in hundredths.
                val raw = ((data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8))
                if (rawVoc) raw.toDouble()
                else if (kind == SensorKind.TEMPERATURE && (raw and 0x8000) != 0) (raw - 65_536) / 100.0
                else if (kind == SensorKind.TEMPERATURE || kind == SensorKind.HUMIDITY) raw / 100.0
                else raw.toDouble()
            }
        } else text.toDoubleOrNull()
        if (parsed == null) {
            listener.onError("Invalid ${kind.label.lowercase(Locale.US)} measurement received.")
            return
        }
        // Applies the same ranges as the Classic parser. The isFinite checks also reject
        // non-finite text values.
        val inRange = when (kind) {
            SensorKind.TEMPERATURE -> parsed.isFinite() && parsed in -100.0..200.0
            SensorKind.HUMIDITY -> parsed.isFinite() && parsed in 0.0..100.0
            SensorKind.VOC_RAW -> parsed.isFinite() && parsed in 0.0..65_535.0
        }
        if (!inRange) {
            listener.onError("Out-of-range ${kind.label.lowercase(Locale.US)} measurement rejected.")
            return
        }
        // Reported on every accepted reading, before it is delivered.
        listener.onState(State.RECEIVING, "Receiving valid BLE telemetry")
        deliverReading(kind, parsed)
    }

    private fun deliverReading(kind: SensorKind, value: Double) {
        // The timestamp is taken when the main thread runs the posted block, not when the value
        // arrived.
        mainHandler.post { listener.onReading(SensorReading(kind, value, System.currentTimeMillis())) }
    }

    /**
     * Always clears the field, even if close() throws. Closing the socket also unblocks a pending
     * connect() or readLine() on the executor.
     */
    private fun closeSocket() {
        try {
            socket?.close()
        } catch (exception: Exception) {
            Log.w("NEXORA", "Could not close Bluetooth socket.", exception)
        } finally {
            socket = null
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt(target: BluetoothGatt) {
        if (target === gatt) gatt = null
        try {
            target.close()
        } catch (_: SecurityException) {
            listener.onError("Bluetooth permission is required to close the GATT connection.")
        }
    }

    /**
     * Reports the ERROR state and the same message through onError.
     */
    private fun error(message: String) {
        listener.onState(State.ERROR, message)
        listener.onError(message)
    }

    /**
     * Maps permission failures and I/O failures to fixed messages. Any other exception uses its
     * own message when it has one.
     */
    private fun classicError(exception: Exception): String = when (exception) {
        is SecurityException -> "Bluetooth permission is required for this device."
        is IOException -> "ESP32 is not reachable or the SPP connection was interrupted."
        else -> exception.message ?: "Bluetooth Classic connection failed."
    }

    /**
     * Each handler returns at once when the callback's gatt is not the active one. That is how
     * callbacks from closed or replaced connections are dropped.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(currentGatt: BluetoothGatt, status: Int, newState: Int) {
            if (currentGatt !== gatt) return
            // Any non-success status is treated as fatal, so the listener sees ERROR followed by
            // DISCONNECTED and the gatt is closed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.ERROR, "BLE GATT error $status")
                listener.onError("BLE connection failed (GATT status $status).")
                closeGatt(currentGatt)
                listener.onState(State.DISCONNECTED, "BLE disconnected")
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Cancels the connect timeout once the link is up. Discovery then continues in
                    // onServicesDiscovered.
                    connectTimeout?.let(mainHandler::removeCallbacks)
                    connectTimeout = null
                    listener.onState(State.CONNECTED, "BLE GATT connected · discovering services")
                    if (!currentGatt.discoverServices()) {
                        listener.onState(State.ERROR, "BLE service discovery could not start")
                        listener.onError("Could not start BLE service discovery.")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A remote disconnect closes the gatt and clears it, so nothing more from it
                    // is processed.
                    closeGatt(currentGatt)
                    listener.onState(State.DISCONNECTED, "BLE device disconnected")
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(currentGatt: BluetoothGatt, status: Int) {
            if (currentGatt !== gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("BLE service discovery failed (status $status).")
                listener.onState(State.ERROR, "BLE service discovery failed")
                return
            }
            // Builds a diagnostic summary in the form "serviceUuid {charUuid[read/notify], …}",
            // with services separated by " | ".
            val discoveredServices = currentGatt.services.joinToString(" | ") { service ->
                val characteristics = service.characteristics.joinToString(", ") { characteristic ->
                    val flags = buildList {
                        val properties = characteristic.properties
                        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("read")
                        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("notify")
                        if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("indicate")
                    }.joinToString("/")
                    buildString {
                        append(characteristic.uuid)
                        if (flags.isNotEmpty()) append("[").append(flags).append("]")
                    }
                }
                "${service.uuid} {$characteristics}"
            }.ifEmpty { "<none>" }
            // Reading the address can throw without permission, in which case the log falls back
            // to placeholders.
            val address = try {
                currentGatt.device.address
            } catch (_: SecurityException) {
                null
            }
            val scannedDevice = address?.let(scanResults::get)
            Log.i(
                "NEXORA BLE",
                "GATT discovery name=${scannedDevice?.name ?: "<missing>"} " +
                    "address=${address ?: "<unavailable>"} " +
                    "advertisedServiceUuids=${scannedDevice?.serviceUuids?.joinToString().orEmpty().ifEmpty { "<none>" }} " +
                    "services=$discoveredServices",
            )
            // Standard environmental-service characteristics are added first and are decoded as
            // binary. The profile's characteristics follow and are decoded as text, or as raw
            // binary for VOC.
            val candidates = buildList {
                currentGatt.getService(officialEnvironmentalService)?.let { service ->
                    service.getCharacteristic(officialEnvironmentalTemperature)?.let {
                        add(SensorCharacteristic(it, SensorKind.TEMPERATURE, sigBinary = true))
                    }
                    service.getCharacteristic(officialEnvironmentalHumidity)?.let {
                        add(SensorCharacteristic(it, SensorKind.HUMIDITY, sigBinary = true))
                    }
                }
                // A malformed UUID in the profile makes uuidFrom throw. The rest of the profile
                // lookup is then skipped, leaving only the standard candidates.
                try {
                    val profile = requestedProfile
                    val profileService = currentGatt.getService(uuidFrom(profile.serviceUuid))
                    val profileTemperature = uuidFrom(profile.temperatureUuid)
                    val profileHumidity = uuidFrom(profile.humidityUuid)
                    profileService?.getCharacteristic(profileTemperature)?.let {
                        add(SensorCharacteristic(it, SensorKind.TEMPERATURE, sigBinary = false))
                    }
                    profileService?.getCharacteristic(profileHumidity)?.let {
                        add(SensorCharacteristic(it, SensorKind.HUMIDITY, sigBinary = false))
                    }
                    // VOC is optional and is looked up only when the profile names a UUID for it.
                    profile.vocUuid.takeIf(String::isNotBlank)?.let { vocUuid ->
                        profileService?.getCharacteristic(uuidFrom(vocUuid))?.let {
                            add(SensorCharacteristic(it, SensorKind.VOC_RAW, sigBinary = false, rawVoc = true))
                        }
                    }
                } catch (exception: IllegalArgumentException) {
                    Log.w("NEXORA BLE", "Saved BLE profile contains an invalid UUID.", exception)
                }
            }
            // Removes duplicate UUIDs, moves push-capable characteristics first, drops unusable
            // ones, and keeps the first entry per kind. The sort is stable, so among equals a
            // standard characteristic beats a profile one. A profile temperature with notify still
            // beats a read-only standard one.
            val found = candidates
                .distinctBy { it.characteristic.uuid }
                // Prefer characteristics that can push updates.
                .sortedByDescending {
                    it.characteristic.properties and
                        (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                }
                .filter {
                    val properties = it.characteristic.properties
                    properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 ||
                        properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                        properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                }
                .distinctBy { it.kind }
            // Temperature and humidity are both required, while VOC is optional.
            val missingSensors = listOf(SensorKind.TEMPERATURE, SensorKind.HUMIDITY)
                .filterNot { kind -> found.any { it.kind == kind } }
            if (missingSensors.isNotEmpty()) {
                val advertisedServices = (scannedDevice?.serviceUuids.orEmpty())
                    .joinToString()
                    .ifEmpty { "<none>" }
                // Tells apart a characteristic that is absent from one that exists but cannot be
                // read, notified or indicated.
                val missingDescriptions = missingSensors.joinToString("; ") { kind ->
                    val matching = candidates.filter { it.kind == kind }
                    if (matching.isEmpty()) {
                        "${kind.label} characteristic is missing from the supported sensor services"
                    } else {
                        "${kind.label} characteristic is present but has no read/notify/indicate property"
                    }
                }
                val reason = "Device rejected: $missingDescriptions. Advertised services: $advertisedServices. Discovered GATT services: $discoveredServices."
                listener.onState(State.ERROR, reason)
                listener.onError(reason)
                closeGatt(currentGatt)
                return
            }
            // Clears state from any earlier discovery before rebuilding it for this gatt.
            operations.clear()
            characteristicMap.clear()
            readableCharacteristics.clear()
            val controllerService = controllerServiceUuids.firstNotNullOfOrNull { currentGatt.getService(it) }
            val target = controllerService?.getCharacteristic(controllerTarget)
            val statusCharacteristic = controllerService?.characteristics?.firstOrNull { it.uuid in controllerStatus }
            val acknowledgement = controllerService?.characteristics?.firstOrNull {
                it.uuid in controllerAcknowledgement
            }
            // The target counts as available only if it accepts either kind of write.
            val targetAvailable = target != null && (
                target.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                    target.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                )
            val statusAvailable = statusCharacteristic != null && (
                statusCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 ||
                    statusCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                    statusCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                )
            targetCharacteristic = target.takeIf { targetAvailable }
            // Kept as a fallback for requestTarget when no writable dedicated target exists.
            legacyCommandCharacteristic = controllerService
                ?.getCharacteristic(legacyControllerCommand)
                ?.takeIf {
                    it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                        it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                }
            // A device that offers only the legacy command characteristic never triggers
            // onControllerAvailable, although requestTarget can still write to it. When the target
            // is readable, its current value is queued for reading so onConfirmedTarget can fire.
            if (targetCharacteristic != null && statusCharacteristic != null && statusAvailable) {
                listener.onControllerAvailable()
                if (target!!.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                    operations.add(GattOperation.Read(target))
                }
            }
            // The status is read once whether or not the controller counts as available.
            if (statusCharacteristic != null &&
                statusCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
            ) {
                operations.add(GattOperation.Read(statusCharacteristic))
            }
            listener.onState(
                State.CONNECTED,
                "Services discovered · requesting MTU and enabling updates",
            )
            // Put ahead of the reads already queued, so the queue starts with the MTU request,
            // then the target and status reads, then the sensor setup and the status and
            // acknowledgement subscriptions.
            operations.addFirst(GattOperation.RequestMtu(247))
            // Sensors are processed in SensorKind declaration order. Push-capable ones are
            // subscribed, while read-only ones are read once now and added to the polling list.
            found.sortedBy { it.kind.ordinal }.forEach { sensor ->
                val characteristic = sensor.characteristic
                val properties = characteristic.properties
                characteristicMap[characteristic.uuid] =
                    Triple(sensor.kind, sensor.sigBinary, sensor.rawVoc)
                if (properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    operations.add(GattOperation.Subscribe(characteristic))
                } else if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                    operations.add(GattOperation.Read(characteristic))
                    readableCharacteristics.add(characteristic)
                }
            }
            // Status and acknowledgement are subscribed only when they can notify or indicate.
            // Otherwise the status is covered by the single read queued above.
            listOfNotNull(statusCharacteristic, acknowledgement).forEach { characteristic ->
                val properties = characteristic.properties
                if (
                    properties and (
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_INDICATE
                        ) != 0
                ) {
                    operations.add(GattOperation.Subscribe(characteristic))
                }
            }
            // The queue is started before polling is armed, so the first poll tick sees the queue
            // busy and skips.
            kickGattQueue(currentGatt)
            scheduleReadPoll(currentGatt)
        }

        override fun onMtuChanged(currentGatt: BluetoothGatt, mtu: Int, status: Int) {
            // Handled only when the MTU request is the in-flight operation, so MTU changes the
            // queue did not request are ignored. A failed MTU request is logged and setup
            // continues.
            if (currentGatt !== gatt || inFlightUuid != mtuOperationId) return
            operationInFlight = false
            inFlightUuid = null
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("NEXORA BLE", "Negotiated GATT MTU $mtu")
            } else {
                Log.w("NEXORA BLE", "MTU request failed ($status); continuing with default MTU")
            }
            kickGattQueue(currentGatt)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(currentGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (currentGatt !== gatt) return
            operationInFlight = false
            inFlightUuid = null
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError(
                    "Could not enable notifications for ${descriptor.characteristic.uuid}.",
                )
            }
            kickGattQueue(currentGatt)
        }

        override fun onCharacteristicWrite(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (currentGatt !== gatt) return
            operationInFlight = false
            inFlightUuid = null
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("ESP32 did not accept the BLE target request for writing.")
            } else if (characteristic.uuid == controllerTarget) {
                Log.i("NEXORA BLE", "Target write accepted by GATT; awaiting ESP32 confirmation.")
            }
            kickGattQueue(currentGatt)
        }

        override fun onCharacteristicRead(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (currentGatt !== gatt) return
            operationInFlight = false
            inFlightUuid = null
            if (status == BluetoothGatt.GATT_SUCCESS) @Suppress("DEPRECATION") handleCharacteristic(characteristic, characteristic.value)
            else listener.onError("Could not read sensor characteristic ${characteristic.uuid}.")
            kickGattQueue(currentGatt)
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(currentGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (currentGatt !== gatt) return
            handleCharacteristic(characteristic, characteristic.value)
        }

        override fun onCharacteristicChanged(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (currentGatt !== gatt) return
            handleCharacteristic(characteristic, value)
        }
    }

    /**
     * Written by connectBle before the connection starts and read during service discovery.
     */
    private var requestedProfile = BleProfile.DEFAULT

    /**
     * With sigBinary the value is 2 bytes in hundredths, and with rawVoc it is 2 bytes unscaled.
     * When both flags are false the value is UTF-8 text.
     */
    private data class SensorCharacteristic(
        val characteristic: BluetoothGattCharacteristic,
        val kind: SensorKind,
        val sigBinary: Boolean,
        val rawVoc: Boolean = false,
    )

    /**
     * The four request kinds that kickGattQueue can start. Each finishes in its matching callback.
     */
    private sealed interface GattOperation {
        data class Subscribe(val characteristic: BluetoothGattCharacteristic) : GattOperation
        data class RequestMtu(val size: Int) : GattOperation
        data class Read(val characteristic: BluetoothGattCharacteristic) : GattOperation
        data class Write(
            val characteristic: BluetoothGattCharacteristic,
            val value: ByteArray,
        ) : GattOperation
    }

    companion object {
        /**
         * Scan length in ms; the scan timeout stops the scan after 12 seconds.
         */
        private const val SCAN_DURATION_MS = 12_000L
        /**
         * Both connect paths wait 15 seconds before giving up.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * A marker stored in inFlightUuid while an MTU request is pending. It never names a real
         * characteristic.
         */
        private val mtuOperationId = UUID.fromString("00000000-0000-0000-0000-000000000247")
        /**
         * Matches forms such as "temperature=21.5" or "TEMP: -3" in any letter case and captures
         * the number.
         */
        private val TEMP_PATTERN = Pattern.compile(
            "(?i)\\b(?:temperature|temp)\\s*[:=]\\s*(-?\\d+(?:\\.\\d+)?)",
        )
        /**
         * Matches forms such as "Relative Humidity: 45" or "rh=60". A negative capture is
         * possible, but the range check rejects it.
         */
        private val HUMIDITY_PATTERN = Pattern.compile(
            "(?i)\\b(?:relative\\s+humidity|humidity|rh)\\s*[:=]\\s*(-?\\d+(?:\\.\\d+)?)",
        )
        /**
         * Matches forms such as "voc=120", "VOC raw: 300" or "raw voc=5". The number is unsigned.
         */
        private val VOC_PATTERN = Pattern.compile(
            "(?i)\\b(?:voc(?:\\s+raw)?|raw\\s+voc)\\s*[:=]\\s*(\\d+(?:\\.\\d+)?)",
        )

        // Accepts 16-bit and 32-bit short forms (expanded with the Bluetooth base UUID) or a full UUID.
        fun uuidFrom(input: String): UUID {
            // For example, "0x181A" becomes "181A" and then
            // "0000181a-0000-1000-8000-00805f9b34fb". Any other length goes to UUID.fromString,
            // which throws IllegalArgumentException when the text is malformed.
            val value = input.trim().removePrefix("0x").removePrefix("0X")
            return when (value.length) {
                4 -> UUID.fromString("0000${value.lowercase(Locale.US)}-0000-1000-8000-00805f9b34fb")
                8 -> UUID.fromString("${value.lowercase(Locale.US)}-0000-1000-8000-00805f9b34fb")
                else -> UUID.fromString(value)
            }
        }
    }
}
