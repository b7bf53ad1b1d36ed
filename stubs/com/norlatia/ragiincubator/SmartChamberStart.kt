/*
 * The start: runs the app on Robolectric (the app's host here) as a user would, with the phone's
 * part played by Phone, the ESP32 chamber by Esp32ChamberStandIn and the update catalog by
 * UpdateCatalogStandIn. It launches
 * SmartChamberActivity, scans and taps the chamber, sets a target of 37.5 °C, lets a minute of readings
 * pass, opens each of the
 * five sections in turn,
 * prints the text each shows and saves a screenshot of each under target/screens/. It is not a test
 * (its name is outside surefire's test patterns): run it with mvn -B test -Dtest=SmartChamberStart.
 */
package com.norlatia.ragiincubator

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SmartChamberStart {
    @Test
    fun start() {
        Phone.setUp()
        val apk = File("target/update/nexora-smart-chamber-v7.1.2.apk")
        apk.parentFile.mkdirs()
        apk.writeText("Placeholder for the 7.1.2 APK served by the update catalog stand-in.")
        UpdateCatalogStandIn(712, "7.1.2", "Faster reconnect after a dropped link.", apk).use { start(it) }
    }

    private fun start(catalog: UpdateCatalogStandIn) {
        println("Update catalog stand-in at ${catalog.catalogUrl}")
        val chamber = Esp32ChamberStandIn()
        chamber.pair()
        val activity = Phone.launch().get()
        Phone.scan(activity)
        Phone.tap(activity, chamber.name)
        Phone.settle(3_000)
        Phone.tap(activity, "H\nHome")
        repeat(5) { Phone.tap(activity, "\u2212") }
        Phone.tap(activity, "Set target")
        Phone.settle(60_000)
        ChamberSection.entries.forEach { section ->
            Phone.tap(activity, "${section.marker}\n${section.title}")
            val file = File("target/screens/${section.ordinal + 1}-${section.name.lowercase()}.png")
            Phone.screenshot(activity, file)
            println("===== ${section.title} (${file.path})\n${Phone.screenText(activity)}\n")
        }
    }
}
