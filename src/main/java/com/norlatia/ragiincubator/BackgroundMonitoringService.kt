/*
 * Keeps a BLE link to a saved chamber controller alive while the app is in the background, running
 * as a foreground service with an ongoing notification and a partial wake lock. Bluetooth
 * callbacks reach managerListener. It caches the latest state, readings and controller status,
 * saves samples and events through the DAO on an IO coroutine scope, forwards each callback to at
 * most one attached UI listener, and refreshes the notification. Disconnects and errors start a
 * handler-based reconnect with stepped backoff. That reconnect depends on the store's background
 * and auto-reconnect settings and on the manuallyStopped flag. onStartCommand promotes the service
 * to foreground, and stopMonitoring or onDestroy undo that.
 */
package com.norlatia.ragiincubator

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BackgroundMonitoringService : Service() {
    /**
     * Bound clients in the same process use this to get the service instance directly, so they can
     * call attachUiListener, connectSaved and requestTarget.
     */
    inner class LocalBinder : Binder() {
        fun service(): BackgroundMonitoringService = this@BackgroundMonitoringService
    }

    private val binder = LocalBinder()
    /**
     * Reconnect runnables are posted to the main looper, so they run on the main thread and can be
     * cancelled by identity with removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed database write from cancelling the other launched writes; the
     * whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store by lazy { NexoraDataStore(this) }
    internal val dao by lazy { ChamberDatabase.get(this).chamberDao() }
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Assigned in onCreate because it needs applicationContext; onDestroy and stopMonitoring check
     * isInitialized before releasing it.
     */
    private lateinit var bluetooth: AndroidBluetoothManager
    /**
     * Only one UI listener is held: attaching another replaces it, and null detaches.
     */
    private var uiListener: AndroidBluetoothManager.Listener? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var foregroundStarted = false
    /**
     * Set by stopMonitoring and onDestroy and cleared only by a non-stop onStartCommand; while it
     * is set, connectSaved returns early and no reconnect is scheduled.
     */
    private var manuallyStopped = false
    /**
     * Index into RECONNECT_DELAYS_MS, reset to 0 once the link reaches CONNECTED or RECEIVING.
     */
    private var reconnectAttempt = 0
    /**
     * Non-null exactly while a reconnect is pending, which stops scheduleReconnect from stacking a
     * second one.
     */
    private var reconnectRunnable: Runnable? = null
    private var lastState = AndroidBluetoothManager.State.DISCONNECTED
    private var lastStateDetail = "Background monitor starting"
    /**
     * Latest reading per sensor kind, replayed to a newly attached UI listener; linkedMapOf keeps
     * first-seen order, so replays come out in a stable order.
     */
    private val latestReadings = linkedMapOf<SensorKind, SensorReading>()
    private var lastControllerStatus: String? = null
    private var lastTargetC: Double? = null
    private var lastHeater: String? = null
    /**
     * Cause already alerted for, so a repeated status with the same lockout does not notify again.
     */
    private var lastLockoutAlert: String? = null
    /**
     * Epoch millis of the last history prune; starting at 0 makes the first stored sample trigger
     * a prune.
     */
    internal var lastHistoryCleanupAt = 0L

    private val managerListener = object : AndroidBluetoothManager.Listener {
        override fun onState(state: AndroidBluetoothManager.State, detail: String) {
            // The previous state is captured before it is overwritten, so a connection event is
            // recorded only on an actual change.
            val previous = lastState
            lastState = state
            lastStateDetail = detail
            if (state == AndroidBluetoothManager.State.CONNECTED || state == AndroidBluetoothManager.State.RECEIVING) {
                reconnectAttempt = 0
                cancelReconnect()
            }
            if (state == AndroidBluetoothManager.State.ERROR || state == AndroidBluetoothManager.State.DISCONNECTED) {
                // Controller-derived values are cleared when the link drops, so the notification
                // and later UI replays do not show a stale target, heater or status.
                lastControllerStatus = null
                lastTargetC = null
                lastHeater = null
                lastLockoutAlert = null
                // No reconnect is scheduled after a detail starting with "Device rejected:", after
                // a manual stop, or without connect permission.
                if (!manuallyStopped && store.runInBackground && store.autoReconnect && !detail.startsWith("Device rejected:") && hasBluetoothConnectPermission()) {
                    scheduleReconnect()
                }
            }
            // Only transitions into CONNECTED, DISCONNECTED or ERROR are logged; repeating the
            // same state, or entering CONNECTING, RECEIVING or SCANNING, records nothing.
            if (state != previous && state in setOf(
                    AndroidBluetoothManager.State.CONNECTED,
                    AndroidBluetoothManager.State.DISCONNECTED,
                    AndroidBluetoothManager.State.ERROR,
                )
            ) {
                recordEvent("connection", detail)
            }
            notifyUi { it.onState(state, detail) }
            refreshForegroundNotification()
        }

        // Scan results are ignored by the background service.
        override fun onDeviceFound(device: BluetoothDevice, rssi: Int, advertisedName: String?, advertisedServiceUuids: List<String>) = Unit

        override fun onReading(reading: SensorReading) {
            latestReadings[reading.kind] = reading
            // Samples are stored only while a device address is saved; the reading is still cached
            // and forwarded without one.
            store.deviceAddress?.let { address ->
                val sample = ChamberSample(address, reading.kind.name, reading.value, reading.timestamp)
                serviceScope.launch {
                    dao.insertSample(sample)
                    // Old history is pruned at most once per cleanup interval, keeping 30 days.
                    val now = System.currentTimeMillis()
                    // With a one-hour interval, a prune at 1,000,000 ms means the next prune waits
                    // until a sample arrives at 4,600,000 ms or later.
                    if (now - lastHistoryCleanupAt >= HISTORY_CLEANUP_INTERVAL_MS) {
                        lastHistoryCleanupAt = now
                        dao.deleteSamplesBefore(now - HISTORY_RETENTION_MS)
                        dao.deleteEventsBefore(now - HISTORY_RETENTION_MS)
                    }
                }
            }
            notifyUi { it.onReading(reading) }
            refreshForegroundNotification()
        }

        override fun onControllerStatus(status: String) {
            // A status that does not parse is dropped entirely: nothing is cached, forwarded or
            // alerted.
            val snapshot = ControllerProtocol.parseStatus(status) ?: return
            lastControllerStatus = status
            // Fields missing from a snapshot leave the previous target and heater in place.
            snapshot.targetC?.let { lastTargetC = it }
            snapshot.heater?.let { lastHeater = it }
            notifyUi { it.onControllerStatus(status) }
            refreshForegroundNotification()
            // Only alert once per distinct lockout cause.
            val lockoutKey = when {
                snapshot.safety != "LOCKOUT" -> null
                snapshot.lockout == "OVERTEMP" || snapshot.lockout == "SENSOR_FAILURE" || snapshot.sensor == "ERROR" -> "${snapshot.safety}:${snapshot.lockout ?: snapshot.sensor}"
                else -> null
            }
            // A status without a qualifying lockout clears the memory, so the same cause recurring
            // later raises a new alert.
            if (lockoutKey == null) {
                lastLockoutAlert = null
            } else if (lockoutKey != lastLockoutAlert) {
                lastLockoutAlert = lockoutKey
                // The alert text prefers the lockout cause, then the sensor value.
                val reason = snapshot.lockout ?: snapshot.sensor ?: "LOCKOUT"
                recordEvent("safety_lockout", "ESP32 reported $lockoutKey.")
                showLockoutAlert(reason)
            }
        }

        // Acknowledgements and availability are only forwarded, never cached for replay.
        override fun onCommandAcknowledgement(acknowledgement: String) = notifyUi { it.onCommandAcknowledgement(acknowledgement) }

        override fun onControllerAvailable() = notifyUi { it.onControllerAvailable() }

        override fun onConfirmedTarget(targetC: Double) {
            lastTargetC = targetC
            notifyUi { it.onConfirmedTarget(targetC) }
            refreshForegroundNotification()
        }

        override fun onError(message: String) {
            // Errors are logged as events but leave lastState unchanged.
            recordEvent("sensor_error", message)
            notifyUi { it.onError(message) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channels are created before anything posts into them, since startForeground needs
        // the monitoring channel on API 26 and later.
        createNotificationChannels()
        bluetooth = AndroidBluetoothManager(applicationContext, managerListener)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checks run in order: the stop action wins, then a disabled background setting, then a
        // system restart (null intent) with auto-reconnect off, which ends only this start.
        if (intent?.action == ACTION_STOP) {
            stopMonitoring()
            return START_NOT_STICKY
        }
        if (!store.runInBackground) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent == null && !store.autoReconnect) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // An explicit start clears the manual stop so connections are allowed again.
        manuallyStopped = false
        startAsForegroundService()
        // An address in the intent wins over the saved one; no connect is made while already
        // connecting or connected, so repeated starts do not restart a live link.
        val requestedAddress = intent?.getStringExtra(EXTRA_DEVICE_ADDRESS) ?: store.deviceAddress
        if (!requestedAddress.isNullOrBlank() && lastState !in setOf(
                AndroidBluetoothManager.State.CONNECTING,
                AndroidBluetoothManager.State.CONNECTED,
                AndroidBluetoothManager.State.RECEIVING,
            )
        ) connectSaved(requestedAddress)
        // START_STICKY asks the system to recreate the service after it is killed, arriving here
        // with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        manuallyStopped = true
        cancelReconnect()
        // Release only if onCreate ran far enough to create the manager.
        if (::bluetooth.isInitialized) bluetooth.release()
        releaseWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    fun isBackgroundServiceActive(): Boolean = foregroundStarted

    /**
     * The new listener is replayed the cached state, readings, last status and target, so it shows
     * current values without waiting for a callback. onControllerAvailable is replayed only if a
     * status was seen since the last drop.
     */
    fun attachUiListener(listener: AndroidBluetoothManager.Listener?) {
        uiListener = listener
        if (listener == null) return
        listener.onState(lastState, lastStateDetail)
        latestReadings.values.forEach(listener::onReading)
        lastControllerStatus?.let(listener::onControllerStatus)
        lastTargetC?.let(listener::onConfirmedTarget)
        if (lastControllerStatus != null) listener.onControllerAvailable()
    }

    /**
     * The default is the saved address, with blank meaning none; a blank address or a manual stop
     * makes this a no-op.
     */
    fun connectSaved(address: String = store.deviceAddress.orEmpty()) {
        if (address.isBlank() || manuallyStopped) return
        if (!hasBluetoothConnectPermission()) {
            reportError("Bluetooth connect permission is required for background monitoring.")
            return
        }
        // A pending reconnect is cancelled so it cannot fire on top of this attempt.
        cancelReconnect()
        try {
            // Always BLE mode, the saved profile and a 1000 ms read interval.
            bluetooth.connectSaved(address, ConnectionMode.BLE, store.bleProfile, BACKGROUND_READ_INTERVAL_MS)
        } catch (_: SecurityException) {
            reportError("Bluetooth connect permission is required for background monitoring.")
        }
    }

    fun requestTarget(celsius: Double): Int? = bluetooth.requestTarget(celsius)

    /**
     * Enabling while DISCONNECTED or ERROR reconnects immediately with zero delay, without
     * advancing the backoff index.
     */
    fun setAutoReconnect(enabled: Boolean) {
        store.autoReconnect = enabled
        if (!enabled) cancelReconnect()
        else if (lastState in setOf(AndroidBluetoothManager.State.DISCONNECTED, AndroidBluetoothManager.State.ERROR)) scheduleReconnect(0L)
    }

    /**
     * Unlike onDestroy, this also pushes a final DISCONNECTED state to the UI and removes the
     * foreground notification before stopSelf.
     */
    fun stopMonitoring() {
        manuallyStopped = true
        cancelReconnect()
        if (::bluetooth.isInitialized) bluetooth.release()
        lastState = AndroidBluetoothManager.State.DISCONNECTED
        lastStateDetail = "Background monitoring stopped"
        notifyUi { it.onState(lastState, lastStateDetail) }
        foregroundStarted = false
        releaseWakeLock()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
    }

    /**
     * Only the first call posts through startForeground and takes the wake lock; later calls just
     * update the notification.
     */
    private fun startAsForegroundService() {
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, buildMonitoringNotification())
            foregroundStarted = true
            acquireWakeLock()
        } else refreshForegroundNotification()
    }

    /**
     * With no delayMs, attempt 0 waits 2,000 ms and moves to 1; from index 4 on it waits 60,000 ms
     * and stays at 4. An explicit delayMs leaves reconnectAttempt untouched.
     */
    private fun scheduleReconnect(delayMs: Long? = null) {
        if (reconnectRunnable != null || manuallyStopped || !store.autoReconnect || !store.runInBackground) return
        if (!hasBluetoothConnectPermission()) return
        // Back off through the delay list, staying on the last entry once reached.
        val delay = delayMs ?: RECONNECT_DELAYS_MS[reconnectAttempt.coerceAtMost(RECONNECT_DELAYS_MS.lastIndex)].also {
            reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(RECONNECT_DELAYS_MS.lastIndex)
        }
        // The runnable clears its own reference first so a later drop can schedule again. The
        // settings are checked again when it fires, because they may have changed during the
        // delay.
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            if (!manuallyStopped && store.autoReconnect && store.runInBackground) {
                store.deviceAddress?.let(::connectSaved)
            }
        }.also { handler.postDelayed(it, delay) }
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = null
    }

    /**
     * Before Android 12 there is no runtime connect permission, so this is true.
     */
    private fun hasBluetoothConnectPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Sets ERROR directly rather than through managerListener, so no connection event is recorded
     * and the controller fields are not cleared.
     */
    private fun reportError(message: String) {
        lastState = AndroidBluetoothManager.State.ERROR
        lastStateDetail = message
        notifyUi { it.onState(lastState, message) }
        notifyUi { it.onError(message) }
        if (store.autoReconnect && hasBluetoothConnectPermission()) scheduleReconnect()
    }

    /**
     * With no UI attached, callbacks are dropped.
     */
    private fun notifyUi(callback: (AndroidBluetoothManager.Listener) -> Unit) {
        uiListener?.let(callback)
    }

    /**
     * Each event insert also prunes events older than 30 days.
     */
    private fun recordEvent(type: String, detail: String) {
        serviceScope.launch {
            dao.insertEvent(ChamberEvent(type = type, detail = detail, timestamp = System.currentTimeMillis()))
            dao.deleteEventsBefore(System.currentTimeMillis() - HISTORY_RETENTION_MS)
        }
    }

    /**
     * Does nothing before the foreground start or after stopMonitoring, so a late callback cannot
     * repost the notification.
     */
    private fun refreshForegroundNotification() {
        if (foregroundStarted) notificationManager.notify(NOTIFICATION_ID, buildMonitoringNotification())
    }

    /**
     * Numbers are formatted in the US locale so the decimal point does not depend on the device
     * locale; missing values show a dash. Example: "Temp: 37.5°C / Target: — · RH: 55.0% · Heater:
     * —".
     */
    private fun buildMonitoringNotification(): Notification {
        val deviceName = store.deviceName ?: "Connected BLE device"
        val temperature = latestReadings[SensorKind.TEMPERATURE]?.let { "Temp: ${"%.1f".format(java.util.Locale.US, it.value)}°C" } ?: "Temp: —"
        val target = lastTargetC?.let { "Target: ${"%.1f".format(java.util.Locale.US, it)}°C" } ?: "Target: —"
        val humidity = latestReadings[SensorKind.HUMIDITY]?.let { "RH: ${"%.1f".format(java.util.Locale.US, it.value)}%" } ?: "RH: —"
        val heater = "Heater: ${lastHeater ?: "—"}"
        val content = "$temperature / $target · $humidity · $heater"
        // Request code 0 keeps this PendingIntent distinct from the alert's code 1, though both
        // open the same activity.
        val activityIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, SmartChamberActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // DISCONNECTED and ERROR are labelled from the auto-reconnect setting alone.
        val statusText = when (lastState) {
            AndroidBluetoothManager.State.CONNECTED,
            AndroidBluetoothManager.State.RECEIVING -> "Connected"
            AndroidBluetoothManager.State.CONNECTING -> "Connecting"
            AndroidBluetoothManager.State.DISCONNECTED,
            AndroidBluetoothManager.State.ERROR -> if (store.autoReconnect) "Reconnecting" else "Disconnected"
            AndroidBluetoothManager.State.SCANNING -> "Monitoring"
        }
        // Low priority, ongoing and alert-once keep the frequent refreshes silent and
        // undismissable.
        return NotificationCompat.Builder(this, MONITORING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("$APP_TITLE · $statusText")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$deviceName · $content"))
            .setContentIntent(activityIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * A separate notification id and high-importance channel keep the alert apart from monitoring
     * updates; a newer lockout replaces an older alert, and tapping it dismisses it.
     */
    private fun showLockoutAlert(reason: String) {
        val intent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, SmartChamberActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("$APP_TITLE · SAFETY LOCKOUT")
            .setContentText("ESP32 reported $reason. Check the chamber immediately.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("ESP32 reported $reason. Heating is locked out. Check the chamber and sensor."))
            .setContentIntent(intent)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(LOCKOUT_NOTIFICATION_ID, notification)
    }

    /**
     * Notification channels exist only from API 26 on; older versions skip creating them.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(MONITORING_CHANNEL_ID, "Background BLE monitoring", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Persistent connection and current Smart Chamber readings."
            })
            notificationManager.createNotificationChannel(NotificationChannel(ALERT_CHANNEL_ID, "Smart Chamber safety alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "ESP32 safety lockout alerts."
            })
        }
    }

    /**
     * The lock is not reference-counted, so one release frees it however often acquire ran; it is
     * held until releaseWakeLock.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:BackgroundBLE").apply {
            setReferenceCounted(false)
            if (!isHeld) acquire()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.takeIf { it.isHeld }?.let {
            // Release failures are logged instead of thrown so teardown carries on.
            try { it.release() } catch (exception: RuntimeException) { Log.w(TAG, "Could not release BLE background wake lock.", exception) }
        }
        wakeLock = null
    }

    companion object {
        const val ACTION_CONNECT = "com.nexora.smartchamber.action.CONNECT_BACKGROUND"
        const val ACTION_STOP = "com.nexora.smartchamber.action.STOP_BACKGROUND"
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        private const val TAG = "NEXORA Background BLE"
        private const val MONITORING_CHANNEL_ID = "nexora.background.ble"
        private const val ALERT_CHANNEL_ID = "nexora.safety.alerts"
        private const val NOTIFICATION_ID = 2601
        private const val LOCKOUT_NOTIFICATION_ID = 2602
        const val APP_TITLE = "ELVORA Smart Chamber"
        /**
         * Passed to the bluetooth manager as the read interval for every background connection.
         */
        private const val BACKGROUND_READ_INTERVAL_MS = 1000
        /**
         * Backoff steps used by scheduleReconnect; the last entry repeats once reached.
         */
        internal val RECONNECT_DELAYS_MS = listOf(2_000L, 5_000L, 10_000L, 30_000L, 60_000L)
        private const val HISTORY_CLEANUP_INTERVAL_MS = 60 * 60 * 1000L
    }
}
