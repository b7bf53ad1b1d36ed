package com.norlatia.ragiincubator

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The temp file is created only to find the temp directory. The APK is placed beside it under
     * the release filename, which the download later keeps in cacheDir.
     */
    private val apk = File.createTempFile("update", "").resolveSibling("nexora-smart-chamber-v7.1.2.apk")
    private var catalog: UpdateCatalogStandIn? = null

    @Before
    fun setUp() {
        Phone.setUp()
        // The content is written before the catalog is built in settings(); the checksum test
        // alters it afterwards.
        apk.writeText("APK 7.1.2")
    }

    @After
    fun tearDown() {
        catalog?.close()
        apk.delete()
    }

    private fun settings(versionCode: Long): SmartChamberActivity {
        catalog = UpdateCatalogStandIn(versionCode, "7.1.2", "Faster reconnect.", apk, port = 0)
        AppUpdateClient.catalogUrl = catalog!!.catalogUrl
        return Phone.launch().get().also { Phone.tap(it, "S\nSettings") }
    }

    private fun shows(activity: SmartChamberActivity, text: String) =
        assertTrue(text, Phone.screenText(activity).contains(text))

    @Test
    fun newerVersionIsOffered() {
        val activity = settings(712)
        shows(activity, "Version 7.1.2 is available. Faster reconnect.")
        assertEquals(712L, activity.uiState.value.availableUpdate?.versionCode)
    }

    @Test
    fun sameVersionIsUpToDate() {
        val activity = settings(711)
        shows(activity, "This app is up to date.")
        assertFalse(Phone.screenText(activity).contains("Download update"))
    }

    @Test
    fun downloadIsVerifiedThenInstalled() {
        val activity = settings(712)
        Phone.tap(activity, "Download update")
        shows(activity, "Version 7.1.2 downloaded and verified.")
        assertEquals("APK 7.1.2", File(activity.cacheDir, apk.name).readText())
        Phone.tap(activity, "Install update")
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        // Installing opens one installer session and starts SmartChamberActivity again.
        assertEquals(SmartChamberActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component?.className)
    }

    @Test
    fun fileNotMatchingItsChecksumIsRejectedAndDeleted() {
        val activity = settings(712)
        apk.writeText("APK 7.1.2, altered")
        Phone.tap(activity, "Download update")
        shows(activity, "Download failed: Downloaded update does not match its checksum.")
        assertFalse(File(activity.cacheDir, apk.name).exists())
    }

    private fun validate(
        packageName: String = "com.norlatia.ragiincubator",
        versionCode: Long = 712,
        versionName: String = "7.1.2",
        apkFile: String = "nexora-smart-chamber-v7.1.2.apk",
        sha256: String = "AB".repeat(32),
        releaseNotes: String = "",
    ) = AppUpdateManifestValidator.validate("com.norlatia.ragiincubator", packageName, versionCode, versionName, apkFile, sha256, releaseNotes)

    private fun rejects(message: String, check: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, check).message)

    @Test
    fun catalogValidationRules() {
        assertEquals("ab".repeat(32), validate().sha256)
        // A two-part version in the filename is accepted, and 500 characters is the most the
        // release notes may hold.
        validate(apkFile = "nexora-smart-chamber-v7.1.apk", releaseNotes = "n".repeat(500))
        rejects("Update catalog package does not match this app.") { validate(packageName = "com.example") }
        rejects("Update catalog version code is invalid.") { validate(versionCode = 0) }
        rejects("Update catalog version name is invalid.") { validate(versionName = ".7") }
        rejects("Update catalog APK filename is invalid.") { validate(apkFile = "nexora-smart-chamber-v7.apk") }
        // The filename must carry a version of two or three numeric parts: one or four parts are
        // rejected.
        rejects("Update catalog APK filename is invalid.") { validate(apkFile = "nexora-smart-chamber-v7.1.2.3.apk") }
        rejects("Update catalog checksum is invalid.") { validate(sha256 = "g".repeat(64)) }
        rejects("Update catalog release notes are too long.") { validate(releaseNotes = "n".repeat(501)) }
        // isNewerThan is strict, so 712 is newer than 711 but not newer than itself.
        assertTrue(validate().isNewerThan(711))
        assertFalse(validate().isNewerThan(712))
    }
}
