/*
 * Holds everything the chamber screen shows as one immutable value: Bluetooth connection and
 * nearby devices, latest temperature and humidity samples, controller and safety status, the
 * draft, pending and confirmed target temperatures, sample and event history, settings, and app
 * update progress. Its derived isControllerUnsafe builds a ControllerStatus from the sensor,
 * safety and lockout fields, so the screen's unsafe check follows the ControllerStatus rule.
 */
package com.norlatia.ragiincubator

/**
 * Defaults give the starting state: disconnected, no readings, and a 40.0 draft target with none
 * confirmed or pending. The history range is 60 × 60 × 1,000 = 3,600,000 ms (one hour) and the
 * live range is 60,000 ms (one minute).
 */
internal data class ChamberScreenState(
    val connection: AndroidBluetoothManager.State = AndroidBluetoothManager.State.DISCONNECTED,
    val connectionDetail: String = "Bluetooth sensor not connected",
    val devices: List<NearbyChamberDevice> = emptyList(),
    val temperature: ChamberSample? = null,
    val humidity: ChamberSample? = null,
    val liveSamples: List<ChamberSample> = emptyList(),
    val controllerStatus: String? = null,
    val controllerReady: Boolean = false,
    val heaterStatus: String? = null,
    val sensorStatus: String? = null,
    val safetyStatus: String? = null,
    val lockoutReason: String? = null,
    val draftTargetC: Double = 40.0,
    val confirmedTargetC: Double? = null,
    val pendingTargetSequence: Int? = null,
    val pendingTargetC: Double? = null,
    val targetMessage: String = "No target has been confirmed by the ESP32.",
    val lastCommunicationAt: Long? = null,
    val samples: List<ChamberSample> = emptyList(),
    val events: List<ChamberEvent> = emptyList(),
    val darkTheme: Boolean = true,
    val celsius: Boolean = true,
    val autoReconnect: Boolean = true,
    val runInBackground: Boolean = true,
    val backgroundServiceActive: Boolean = false,
    val unrestrictedBattery: Boolean = false,
    val notificationsAllowed: Boolean = true,
    val deviceName: String = "",
    val updateMessage: String = "Checking online for updates.",
    val availableUpdate: AvailableAppUpdate? = null,
    val updateBusy: Boolean = false,
    val updateDownloaded: Boolean = false,
    val selectedRangeMs: Long = 60L * 60L * 1_000L,
    val liveRangeMs: Long = 60L * 1_000L
) {
    /**
     * ControllerStatus.unsafe's rule applied to the controller fields shown on screen.
     */
    val isControllerUnsafe: Boolean
        get() = ControllerStatus(raw = "", sensor = sensorStatus, safety = safetyStatus, lockout = lockoutReason).unsafe
}
