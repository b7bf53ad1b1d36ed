/*
 * Turns callbacks from the Bluetooth manager into updates of the activity's shared `uiState`.
 * Nearly all handlers post their work to the UI thread first. Connection changes wipe
 * controller-derived fields and may schedule a reconnect. Scan results keep one entry per address,
 * sorted by signal. Sensor readings feed a rolling live buffer and are saved at most once a minute
 * per kind. Controller status and acknowledgements move a pending target to confirmed or cleared
 * and cancel the activity's acknowledgement timeout.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no state of its own: every timeout, reconnect field, throttle map and UI field it touches
 * belongs to the activity passed in.
 */
class ChamberBluetoothListener(
    private val activity: SmartChamberActivity
) : AndroidBluetoothManager.Listener {
    override fun onState(state: AndroidBluetoothManager.State, detail: String) {
        activity.runOnUiThread {
                // Captured before the copy below overwrites `connection`, so the event and
                // reconnect checks compare against the old state.
                val previous = activity.uiState.value.connection
                // Any of these states invalidates what the controller last reported.
                val controllerRelevantChange = state in setOf(
                    AndroidBluetoothManager.State.CONNECTING,
                    AndroidBluetoothManager.State.DISCONNECTED,
                    AndroidBluetoothManager.State.ERROR
                )
                // The pending target is dropped in the copy below, so its acknowledgement timeout
                // is cancelled along with it.
                if (controllerRelevantChange) {
                    activity.targetAcknowledgementTimeout?.cancel()
                    activity.targetAcknowledgementTimeout = null
                }
                // CONNECTING, DISCONNECTED and ERROR reset every controller field to null or false
                // and show a waiting message; other states keep those fields.
                // `backgroundServiceActive` is refreshed from the service when one exists,
                // otherwise kept.
                activity.uiState.value = activity.uiState.value.copy(
                    connection = state,
                    connectionDetail = detail,
                    controllerStatus = if (controllerRelevantChange) null else activity.uiState.value.controllerStatus,
                    controllerReady = if (controllerRelevantChange) false else activity.uiState.value.controllerReady,
                    heaterStatus = if (controllerRelevantChange) null else activity.uiState.value.heaterStatus,
                    sensorStatus = if (controllerRelevantChange) null else activity.uiState.value.sensorStatus,
                    safetyStatus = if (controllerRelevantChange) null else activity.uiState.value.safetyStatus,
                    lockoutReason = if (controllerRelevantChange) null else activity.uiState.value.lockoutReason,
                    confirmedTargetC = if (controllerRelevantChange) null else activity.uiState.value.confirmedTargetC,
                    pendingTargetSequence = if (controllerRelevantChange) null else activity.uiState.value.pendingTargetSequence,
                    pendingTargetC = if (controllerRelevantChange) null else activity.uiState.value.pendingTargetC,
                    targetMessage = if (controllerRelevantChange) {
                        "Waiting for ESP32 status."
                    } else {
                        activity.uiState.value.targetMessage
                    },
                    backgroundServiceActive = activity.backgroundService?.isBackgroundServiceActive()
                        ?: activity.uiState.value.backgroundServiceActive
                )
                // A working link ends the reconnect cycle, so the attempt counter starts from zero
                // on the next drop.
                if (state == AndroidBluetoothManager.State.CONNECTED ||
                    state == AndroidBluetoothManager.State.RECEIVING
                ) {
                    activity.reconnectAttempts = 0
                    activity.reconnectJob?.cancel()
                    activity.reconnectJob = null
                }
                // Logs only a real change into CONNECTED, DISCONNECTED or ERROR; a repeated report
                // of the same state, and CONNECTING or RECEIVING, are not recorded.
                if (
                    state != previous &&
                    state in setOf(
                        AndroidBluetoothManager.State.CONNECTED,
                        AndroidBluetoothManager.State.DISCONNECTED,
                        AndroidBluetoothManager.State.ERROR
                    )
                ) {
                    activity.recordEvent("connection", detail)
                }
                // Reconnects only in foreground mode, without a manual disconnect, with
                // auto-reconnect on, and for details not starting with "Device rejected:". Any
                // ERROR qualifies, but DISCONNECTED only after CONNECTED or RECEIVING, so a drop
                // during CONNECTING does not retry.
                if (
                    !activity.uiState.value.runInBackground &&
                    !activity.manuallyDisconnected &&
                    activity.uiState.value.autoReconnect &&
                    !detail.startsWith("Device rejected:") &&
                    (
                        state == AndroidBluetoothManager.State.ERROR ||
                            (
                                state == AndroidBluetoothManager.State.DISCONNECTED &&
                                    previous in setOf(
                                AndroidBluetoothManager.State.CONNECTED,
                                AndroidBluetoothManager.State.RECEIVING
                            )
                            )
                        )
                ) {
                    activity.scheduleReconnect()
                }
        }
    }

    override fun onDeviceFound(
        device: BluetoothDevice,
        rssi: Int,
        advertisedName: String?,
        advertisedServiceUuids: List<String>
    ) {
        // The advertised name wins; reading `device.name` can throw `SecurityException` when
        // Bluetooth permission is missing, which falls back to the placeholder.
        val displayName = advertisedName ?: try {
            device.name ?: "Unnamed BLE device"
        } catch (_: SecurityException) {
            "Unnamed BLE device"
        }
        activity.runOnUiThread {
            val nearbyDevice = NearbyChamberDevice(
                device = device,
                name = displayName,
                address = device.address,
                rssi = rssi,
                advertisedServiceUuids = advertisedServiceUuids
            )
            // An existing entry with the same address is replaced, so repeat scan results update
            // RSSI instead of duplicating. For example, entries at -70 and -50 plus a new -40 for
            // the -70 address give [-40, -50].
            activity.uiState.value = activity.uiState.value.copy(
                devices = (
                    activity.uiState.value.devices.filterNot {
                        it.address == nearbyDevice.address
                    } + nearbyDevice
                    ).sortedByDescending { it.rssi }
            )
        }
    }

    override fun onReading(reading: SensorReading) {
        // Readings are dropped entirely while the store has no device address.
        val address = activity.store.deviceAddress ?: return
        val sample = ChamberSample(
            deviceAddress = address,
            kind = reading.kind.name,
            value = reading.value,
            timestamp = reading.timestamp
        )
        activity.runOnUiThread {
                // Every kind appends to one shared `liveSamples` buffer capped at the newest 3600
                // entries. Temperature and humidity also update their latest-value field; VOC_RAW
                // only enters the buffer.
                activity.uiState.value = when (reading.kind) {
                    SensorKind.TEMPERATURE -> activity.uiState.value.copy(
                        liveSamples = (activity.uiState.value.liveSamples + sample)
                            .takeLast(3600),
                        temperature = sample,
                        lastCommunicationAt = reading.timestamp
                    )

                    SensorKind.HUMIDITY -> activity.uiState.value.copy(
                        liveSamples = (activity.uiState.value.liveSamples + sample)
                            .takeLast(3600),
                        humidity = sample,
                        lastCommunicationAt = reading.timestamp
                    )

                    SensorKind.VOC_RAW -> activity.uiState.value.copy(
                        liveSamples = (activity.uiState.value.liveSamples + sample)
                            .takeLast(3600),
                        lastCommunicationAt = reading.timestamp
                    )
                }
        }
        // The per-kind save time defaults to 0, so the first reading is saved. With a save at
        // 120000 ms, a reading at 150000 is skipped and one at 180000 is saved. No saving happens
        // while the background service is active.
        val previousSave = activity.lastPersistedByKind[reading.kind] ?: 0L
        if (
            !activity.uiState.value.backgroundServiceActive &&
            reading.timestamp - previousSave >= 60_000L
        ) {
            // Recorded before the write is launched, so a reading inside the next minute is
            // skipped even while this write is still running.
            activity.lastPersistedByKind[reading.kind] = reading.timestamp
            // The write runs on the IO dispatcher in the activity's `lifecycleScope` and is
            // cancelled if that lifecycle is destroyed.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                storeChamberSample(activity, sample)
            }
        }
    }

    override fun onControllerStatus(status: String) {
        activity.runOnUiThread {
            // A status that fails to parse leaves every field unchanged.
            val parsed = ControllerProtocol.parseStatus(status)
            if (parsed == null) {
                Log.w("NEXORA", "Ignoring malformed controller status.")
                return@runOnUiThread
            }
            // The boot counter is the sixth pipe-separated field, read only from messages starting
            // with "NEXORA/1|STATUS|"; a non-numeric value becomes null and is skipped.
            val fields = status.split('|')
            val bootCount = if (status.startsWith("NEXORA/1|STATUS|")) {
                fields.getOrNull(5)?.toLongOrNull()
            } else {
                null
            }
            val address = activity.store.deviceAddress
            if (bootCount != null && address != null) {
                val prefs = activity.getSharedPreferences("smartchamber.controller", Context.MODE_PRIVATE)
                val key = "boot.$address"
                // Stored per device address, with -1 meaning never seen: the first status only
                // records a baseline, and any later difference, including a decrease, logs a
                // restart.
                val previousBootCount = prefs.getLong(key, -1L)
                if (previousBootCount >= 0L && previousBootCount != bootCount) {
                    activity.recordEvent(
                        "device_restart",
                        "ESP32 boot counter changed from $previousBootCount to $bootCount."
                    )
                }
                prefs.edit().putLong(key, bootCount).apply()
            }
            val previousState = activity.uiState.value
            val targetC = parsed.targetC
            // A status without a target keeps the earlier confirmed target.
            val confirmedTarget = targetC ?: previousState.confirmedTargetC
            // Doubles are compared with a tolerance: pending 37.5 and reported 37.50000001 count
            // as acknowledged; no pending target means false.
            val acknowledgedPendingTarget = previousState.pendingTargetC?.let { pendingTarget ->
                targetC != null && abs(targetC - pendingTarget) < 0.0001
            } == true
            // Heater, sensor, safety and lockout are overwritten only when this status carries
            // them, while `controllerReady` always follows the latest status.
            activity.uiState.value = previousState.copy(
                controllerStatus = status,
                controllerReady = parsed.ready,
                heaterStatus = parsed.heater ?: previousState.heaterStatus,
                sensorStatus = parsed.sensor ?: previousState.sensorStatus,
                safetyStatus = parsed.safety ?: previousState.safetyStatus,
                lockoutReason = parsed.lockout ?: previousState.lockoutReason,
                confirmedTargetC = confirmedTarget,
                pendingTargetSequence = if (acknowledgedPendingTarget) {
                    null
                } else {
                    previousState.pendingTargetSequence
                },
                pendingTargetC = if (acknowledgedPendingTarget) {
                    null
                } else {
                    previousState.pendingTargetC
                },
                targetMessage = when {
                    acknowledgedPendingTarget -> "Target confirmed by ESP32."
                    parsed.unsafe -> "ESP32 safety state: ${parsed.lockout ?: parsed.sensor}."
                    else -> previousState.targetMessage
                }
            )
            // `parsed.targetC` is non-null here, because acknowledgement requires a reported
            // target.
            if (acknowledgedPendingTarget) {
                activity.targetAcknowledgementTimeout?.cancel()
                activity.targetAcknowledgementTimeout = null
                activity.notifyUser("ESP32 confirmed target ${"%.1f".format(Locale.US, parsed.targetC)}°C")
            }
        }
    }

    override fun onCommandAcknowledgement(acknowledgement: String) {
        activity.runOnUiThread {
            // READY is handled before target parsing.
            val acknowledgedTarget = if (acknowledgement == "READY") {
                null
            } else {
                ControllerProtocol.parseTargetAcknowledgement(acknowledgement)
            }
            when {
                acknowledgement == "READY" -> {
                    activity.uiState.value = activity.uiState.value.copy(
                        targetMessage =
                            "Controller acknowledgement channel is ready."
                    )
                }

                // A parsed target acknowledgement confirms its own value without checking the
                // pending sequence.
                acknowledgedTarget != null -> {
                    activity.targetAcknowledgementTimeout?.cancel()
                    activity.targetAcknowledgementTimeout = null
                    activity.uiState.value = activity.uiState.value.copy(
                        confirmedTargetC = acknowledgedTarget,
                        pendingTargetSequence = null,
                        pendingTargetC = null,
                        targetMessage = "Target confirmed by ESP32."
                    )
                    activity.notifyUser("ESP32 confirmed target ${"%.1f".format(Locale.US, acknowledgedTarget)}°C")
                }

                // A rejection clears the pending target and shows the text after any "ERR:"
                // prefix.
                ControllerProtocol.isTargetRejection(acknowledgement) -> {
                    activity.targetAcknowledgementTimeout?.cancel()
                    activity.targetAcknowledgementTimeout = null
                    activity.uiState.value = activity.uiState.value.copy(
                        pendingTargetSequence = null,
                        pendingTargetC = null,
                        targetMessage =
                            "ESP32 rejected target: ${
                                acknowledgement.removePrefix("ERR:")
                            }."
                    )
                    activity.notifyUser("ESP32 rejected the requested target.")
                }

                else -> {
                    // The fallback form needs exactly five pipe-separated fields whose third
                    // equals the pending sequence, e.g. third field 7 with pending sequence 7.
                    // Anything else is ignored and leaves the timeout running.
                    val fields = acknowledgement.split('|')
                    val sequence = fields.getOrNull(2)?.toIntOrNull()
                    if (
                        fields.size != 5 ||
                        sequence == null ||
                        sequence != activity.uiState.value.pendingTargetSequence
                    ) {
                        return@runOnUiThread
                    }
                    activity.targetAcknowledgementTimeout?.cancel()
                    activity.targetAcknowledgementTimeout = null
                    val accepted = fields[3] == "ACCEPTED"
                    // Acceptance counts only if the latest status reported ready and not unsafe;
                    // otherwise the pending target is cleared with an "ignored" message.
                    val verifiedReady = activity.uiState.value.controllerReady &&
                        !activity.uiState.value.isControllerUnsafe
                    if (accepted && verifiedReady) {
                        // Falls back to the draft target when no pending value is stored.
                        activity.uiState.value = activity.uiState.value.copy(
                            confirmedTargetC = activity.uiState.value.pendingTargetC
                                ?: activity.uiState.value.draftTargetC,
                            pendingTargetSequence = null,
                            pendingTargetC = null,
                            targetMessage = "Target confirmed by ESP32."
                        )
                    } else {
                        // Underscores in the reason become spaces, so "OUT_OF_RANGE" is shown as
                        // "OUT OF RANGE".
                        val reason = fields.getOrNull(4)?.replace('_', ' ')
                            ?: "invalid acknowledgement"
                        activity.uiState.value = activity.uiState.value.copy(
                            pendingTargetSequence = null,
                            pendingTargetC = null,
                            targetMessage = if (accepted) {
                                "ESP32 acknowledgement ignored: controller has not reported verified heater readiness."
                            } else {
                                "ESP32 rejected target: $reason."
                            }
                        )
                        // Only rejections are logged; an acceptance ignored for lack of readiness
                        // is not.
                        if (!accepted) {
                            activity.recordEvent("target_rejected", reason)
                        }
                    }
                }
            }
        }
    }

    override fun onControllerAvailable() {
        activity.runOnUiThread {
            activity.uiState.value = activity.uiState.value.copy(
                targetMessage = "Controller service discovered; reading ESP32 state."
            )
        }
    }

    /**
     * A target read back from the controller replaces the confirmed value and leaves any pending
     * request untouched.
     */
    override fun onConfirmedTarget(targetC: Double) {
        activity.runOnUiThread {
            activity.uiState.value = activity.uiState.value.copy(
                confirmedTargetC = targetC,
                targetMessage = "Confirmed target read from ESP32."
            )
        }
    }

    /**
     * Errors are both written to the event log and shown to the user.
     */
    override fun onError(message: String) {
        activity.runOnUiThread {
            activity.recordEvent("sensor_error", message)
            activity.notifyUser(message)
        }
    }
}
