/*
 * Stand-in for the phone around the app, played on Robolectric (the app's host here) for the start's
 * runner and the tests; it is not part of the app. It sets the phone's clock, grants what a user
 * grants, turns Bluetooth on when the app asks, runs the app's background service (its binder for
 * bindService, the commands started for it), taps views by their text, lets time pass on the main looper while background threads
 * work, and saves screenshots.
 */
package com.norlatia.ragiincubator

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread

object Phone {
    private var startId = 0

    /** The app's background service, run by the phone for bindService and started commands. */
    lateinit var service: ServiceController<BackgroundMonitoringService>

    val app: Application get() = RuntimeEnvironment.getApplication()

    val adapter: BluetoothAdapter
        get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * A fresh phone: the phone's clock shows the real date; from here on it moves only as the looper's time does.
     */
    fun setUp() {
        // The app's database instance outlives one Robolectric test: a new phone starts it empty.
        thread { ChamberDatabase.get(app).clearAllTables() }.join()
        // Instant.now() reads the machine's clock; System.currentTimeMillis() here reads the host's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        service = Robolectric.buildService(BackgroundMonitoringService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BackgroundMonitoringService::class.java),
            service.get().onBind(null),
        )
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    /**
     * Runs what is due on the main looper, then lets [ms] of its time pass in small steps, giving
     * background threads (Room, Bluetooth Classic) real moments to work in between.
     */
    fun settle(ms: Long = 0L) {
        val looper = shadowOf(Looper.getMainLooper())
        var elapsed = 0L
        while (elapsed < ms) {
            val step = minOf(100L, ms - elapsed)
            looper.idleFor(Duration.ofMillis(step))
            elapsed += step
            Thread.sleep(1)
            answer()
        }
        repeat(12) {
            Thread.sleep(5)
            looper.idle()
            answer()
        }
    }

    /**
     * What the phone does for the app's requests: turns Bluetooth on when asked, and hands the
     * background service the commands started for it.
     */
    private fun answer() {
        if (shadowOf(app).peekNextStartedActivity()?.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) {
            shadowOf(app).nextStartedActivity
            adapter.enable()
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The shadow lists bindService's intent among started ones; binding starts nothing.
            if (intent.action != null) service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Opens the app as its launcher icon does.
     */
    fun launch(): ActivityController<SmartChamberActivity> =
        Robolectric.buildActivity(SmartChamberActivity::class.java).setup().also { settle() }

    fun visibleViews(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { visibleViews(view.getChildAt(it)) }
        else -> listOf(view)
    }

    fun screenText(activity: SmartChamberActivity): String =
        visibleViews(activity.window.decorView).filterIsInstance<TextView>()
            .map { it.text.toString() }.filter { it.isNotBlank() }.joinToString("\n")

    /**
     * The first visible view whose text starts or ends with [text].
     */
    fun find(activity: SmartChamberActivity, text: String): TextView =
        visibleViews(activity.window.decorView).filterIsInstance<TextView>()
            .firstOrNull { it.text.startsWith(text) || it.text.endsWith(text) }
            ?: throw AssertionError("No \"$text\" on screen:\n${screenText(activity)}")

    fun tap(activity: SmartChamberActivity, text: String) {
        find(activity, text).performClick()
        settle()
    }

    /**
     * Opens Monitor and taps Scan; with Bluetooth off the app asks for it and the phone turns it on, so
     * Scan is tapped again. Then the scan has two seconds to find devices.
     */
    fun scan(activity: SmartChamberActivity) {
        tap(activity, "M\nMonitor")
        tap(activity, "Scan")
        tap(activity, "Scan")
        settle(2_000)
    }

    /** Picks [option] in the visible spinner that offers it. */
    fun choose(activity: SmartChamberActivity, option: String) {
        val spinner = visibleViews(activity.window.decorView).filterIsInstance<Spinner>()
            .first { spinner -> (0 until spinner.count).any { spinner.getItemAtPosition(it) == option } }
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == option })
        settle(100)
    }

    fun screenshot(activity: SmartChamberActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
