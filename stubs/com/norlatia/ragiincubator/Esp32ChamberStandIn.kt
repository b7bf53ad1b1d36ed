/*
 * Stand-in for the ESP32 chamber controller (a device, not part of the app): it plays the
 * peripheral's side on Robolectric's Bluetooth shadows. It advertises its name and sensor service,
 * accepts the GATT connection and serves the Environmental Sensing service (SIG binary temperature and
 * humidity) or, when given a BleProfile, that profile's text characteristics (and a raw VOC count when
 * the profile names one), plus the controller service with its target, status and acknowledgement
 * characteristics. It notifies the readings it is given or that its heater makes, answers target
 * writes and reports status lines; over Bluetooth Classic it writes SPP text lines into the app's
 * socket. Every answer is computed from what it holds or is sent.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class Esp32ChamberStandIn(
    val address: String = "24:6F:28:1A:00:01",
    val name: String = "ELVORA Chamber",
    private val profile: BleProfile? = null,
    private val rssi: Int = -55,
) {
    var temperatureC = 24.0
    var humidity = 45.0
    var voc = 1200
    var targetC = 24.0
        private set
    var heaterOn = false
        private set

    /** When set, target writes get no acknowledgement and no status. */
    var silent = false
    private var lockout: String? = null
    private var bootCounter = 1
    private var bootedAt = SystemClock.uptimeMillis()

    val device: BluetoothDevice = Phone.adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val subscribed = mutableSetOf<UUID>()

    private val sensorService = BluetoothGattService(
        UUID.fromString(profile?.serviceUuid ?: SIG_SERVICE),
        BluetoothGattService.SERVICE_TYPE_PRIMARY,
    )
    private val temperature = characteristic(sensorService, profile?.temperatureUuid ?: SIG_TEMPERATURE, NOTIFY)
    private val humidityCharacteristic = characteristic(sensorService, profile?.humidityUuid ?: SIG_HUMIDITY, NOTIFY)
    private val vocCharacteristic = profile?.vocUuid?.takeIf(String::isNotBlank)?.let { characteristic(sensorService, it, NOTIFY) }
    private val controllerService = BluetoothGattService(UUID.fromString(CONTROLLER_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val target = characteristic(
        controllerService,
        CONTROLLER_TARGET,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
    )
    private val status = characteristic(controllerService, CONTROLLER_STATUS, NOTIFY)
    private val acknowledgement = characteristic(controllerService, CONTROLLER_ACK, BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    private val tick = object : Runnable {
        override fun run() {
            step()
            handler.postDelayed(this, STEP_MS)
        }
    }

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        refreshValues()
        handler.postDelayed(tick, STEP_MS)
    }

    /** Listed as a paired device, for Bluetooth Classic. */
    fun pair() = shadowOf(Phone.adapter).setBondedDevices(Phone.adapter.bondedDevices.orEmpty() + device)

    /** Sets the readings and notifies them. */
    fun report(temperatureC: Double = this.temperatureC, humidity: Double = this.humidity) {
        this.temperatureC = temperatureC
        this.humidity = humidity
        notifyReadings()
    }

    /** The controller trips its safety lockout for [reason] and switches the heater off. */
    fun lockout(reason: String) {
        lockout = reason
        heaterOn = false
        notifyStatus()
    }

    /** A reboot: a new boot counter, the heater off, and the framed status and status line reported. */
    fun restart() {
        bootCounter++
        bootedAt = SystemClock.uptimeMillis()
        heaterOn = false
        lockout = null
        notify(status, bootFrame())
        notifyStatus()
    }

    /** The link drops, as when the chamber goes out of range. */
    fun dropLink() {
        val current = gatt ?: return
        gatt = null
        subscribed.clear()
        shadowOf(current).notifyDisconnection(address)
    }

    /** Sends a raw acknowledgement line, as a controller with other firmware would. */
    fun acknowledge(line: String) = notify(acknowledgement, line)

    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        listOf(sensorService, controllerService).forEach(shadow::addDiscoverableService)
        listOfNotNull(temperature, humidityCharacteristic, vocCharacteristic, status, acknowledgement)
            .forEach(shadow::allowCharacteristicNotification)
        val callback = shadow.gattCallback
        shadow.setGattCallback(Relay(callback))
        app = callback
        gatt = newGatt
        subscribed.clear()
        handler.post { if (gatt === newGatt) shadow.notifyConnection(address) }
    }

    /** Passes the shadow's callbacks on to the app and sees what the app writes. */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(gatt, descriptor, status)
            subscribed += descriptor.characteristic.uuid
            if (descriptor.characteristic === this@Esp32ChamberStandIn.status) {
                handler.post {
                    notify(this@Esp32ChamberStandIn.status, bootFrame())
                    notifyStatus()
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            val text = String(characteristic.value, Charsets.UTF_8)
            if (characteristic === target) handler.post { receiveTarget(text) }
        }
    }

    private fun receiveTarget(text: String) {
        if (silent) return
        val requested = text.trim().toDoubleOrNull()
        when {
            requested == null -> acknowledge("ERR:TARGET_NOT_A_NUMBER")
            requested < ControllerProtocol.MIN_TARGET_C || requested > ControllerProtocol.MAX_TARGET_C ->
                acknowledge("ERR:TARGET_OUT_OF_RANGE")
            lockout != null -> acknowledge("ERR:LOCKOUT_$lockout")
            else -> {
                targetC = requested
                heaterOn = temperatureC < targetC
                refreshValues()
                acknowledge("OK:TARGET=${format(targetC)}")
                notifyStatus()
            }
        }
    }

    /** One step: advertising while unlinked; the heater moves the temperature toward the target. */
    private fun step() {
        if (gatt == null) advertise()
        if (heaterOn) {
            temperatureC = minOf(targetC, temperatureC + HEATER_STEP_C)
            humidity = maxOf(20.0, humidity - 0.1)
            if (temperatureC >= targetC) heaterOn = false
        }
        notifyReadings()
        if (heaterOn || lockout != null) notifyStatus()
        writeClassicLine()
    }

    private fun notifyReadings() {
        refreshValues()
        listOfNotNull(temperature, humidityCharacteristic, vocCharacteristic).forEach { notify(it, it.value) }
    }

    private fun notifyStatus() = notify(status, statusLine())

    private fun statusLine(): String {
        val safety = if (lockout == null) "SAFETY=NORMAL,LOCKOUT=NONE" else "SAFETY=LOCKOUT,LOCKOUT=$lockout"
        val heater = if (heaterOn) "ON" else "OFF"
        // The sensor field is always OK in this stub, whereas the protocol parsed in
        // ControllerTest also carries SENSOR_FAULT, so a sensor fault never comes from here.
        return "TEMP=${format(temperatureC)},HUM=${format(humidity)},TARGET=${format(targetC)},HEATER=$heater,SENSOR=OK,$safety"
    }

    private fun bootFrame(): String {
        val uptimeSeconds = (SystemClock.uptimeMillis() - bootedAt) / 1000
        return "NEXORA/1|STATUS|HEATER_READY|SENSOR_OK|$uptimeSeconds|$bootCounter"
    }

    private fun refreshValues() {
        if (profile == null) {
            temperature.value = littleEndian((temperatureC * 100).roundToInt())
            humidityCharacteristic.value = littleEndian((humidity * 100).roundToInt())
        } else {
            temperature.value = format(temperatureC).toByteArray()
            humidityCharacteristic.value = format(humidity).toByteArray()
            vocCharacteristic?.value = littleEndian(voc)
        }
        target.value = format(targetC).toByteArray()
        status.value = statusLine().toByteArray()
    }

    private fun notify(characteristic: BluetoothGattCharacteristic, line: String) = notify(characteristic, line.toByteArray())

    private fun notify(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        characteristic.value = bytes
        val current = gatt ?: return
        if (characteristic.uuid in subscribed) app?.onCharacteristicChanged(current, characteristic, bytes)
    }

    /** Every running scan sees this device. */
    private fun advertise() {
        val scanner = Phone.adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, the complete local name and the complete list of sensor service UUIDs. */
    private fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        fun field(type: Int, data: ByteArray) {
            out.write(data.size + 1)
            out.write(type)
            out.write(data)
        }
        field(0x01, byteArrayOf(0x06))
        field(0x09, name.toByteArray())
        val uuid = sensorService.uuid
        val shortForm = (uuid.mostSignificantBits ushr 32).toInt()
        if (AndroidBluetoothManager.uuidFrom("%04x".format(shortForm)) == uuid) {
            field(0x03, littleEndian(shortForm))
        } else {
            field(0x07, (littleEndianLong(uuid.leastSignificantBits) + littleEndianLong(uuid.mostSignificantBits)))
        }
        return out.toByteArray()
    }

    private fun writeClassicLine() {
        val socket = device.createRfcommSocketToServiceRecord(SPP)
        if (!socket.isConnected) return
        val line = "temp=${format(temperatureC)} rh=${format(humidity)} voc=$voc\n"
        shadowOf(socket).inputStreamFeeder.apply {
            write(line.toByteArray())
            flush()
        }
    }

    private fun characteristic(service: BluetoothGattService, uuid: String, properties: Int) =
        BluetoothGattCharacteristic(
            AndroidBluetoothManager.uuidFrom(uuid),
            properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).also { characteristic ->
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            service.addCharacteristic(characteristic)
        }

    private fun format(value: Double) = String.format(Locale.US, "%.1f", value)

    private fun littleEndian(value: Int) = byteArrayOf((value and 0xFF).toByte(), (value shr 8 and 0xFF).toByte())

    private fun littleEndianLong(value: Long) = ByteArray(8) { (value ushr (8 * it)).toByte() }

    companion object {
        const val SIG_SERVICE = "0000181a-0000-1000-8000-00805f9b34fb"
        private const val SIG_TEMPERATURE = "2A6E"
        private const val SIG_HUMIDITY = "2A6F"
        private const val CONTROLLER_SERVICE = "7b6e0001-7c3a-4f8b-9d21-4a6e786f7261"
        private const val CONTROLLER_TARGET = "7b6e0002-7c3a-4f8b-9d21-4a6e786f7261"
        private const val CONTROLLER_STATUS = "7b6e0003-7c3a-4f8b-9d21-4a6e786f7261"
        private const val CONTROLLER_ACK = "7b6e0004-7c3a-4f8b-9d21-4a6e786f7261"
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val STEP_MS = 1_000L
        private const val HEATER_STEP_C = 0.1
    }
}
