package com.norlatia.ragiincubator

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object AppUpdateClient {
    /**
     * The update catalog's address; the APK it names is resolved against it.
     */
    @Volatile
    var catalogUrl: String = "http://localhost:8711/update.json"

    private const val PACKAGE_NAME = "com.norlatia.ragiincubator"
    private const val TIMEOUT_MS = 10_000

    fun checkForUpdate(currentVersionCode: Long): AppUpdateCheckResult = try {
        val catalog = JSONObject(String(fetch(URL(catalogUrl)), Charsets.UTF_8))
        val release = AppUpdateManifestValidator.validate(
            expectedPackageName = PACKAGE_NAME,
            packageName = catalog.getString("packageName"),
            versionCode = catalog.getLong("versionCode"),
            versionName = catalog.getString("versionName"),
            apkFile = catalog.getString("apkFile"),
            sha256 = catalog.getString("sha256"),
            releaseNotes = catalog.optString("releaseNotes"),
        )
        if (release.isNewerThan(currentVersionCode)) AppUpdateCheckResult.Available(release) else AppUpdateCheckResult.UpToDate
    } catch (exception: IOException) {
        AppUpdateCheckResult.Failed("Update catalog unreachable: ${exception.message ?: exception.javaClass.simpleName}")
    } catch (_: JSONException) {
        AppUpdateCheckResult.Failed("Update catalog is not valid JSON.")
    } catch (exception: IllegalArgumentException) {
        AppUpdateCheckResult.Failed(exception.message ?: "Update catalog is invalid.")
    }

    /**
     * Downloads the release's APK into the cache and returns it only when its SHA-256 matches the
     * catalog; a mismatching file is deleted.
     */
    fun downloadAndVerify(context: Context, release: AvailableAppUpdate): File {
        val file = File(context.cacheDir, release.apkFile)
        file.writeBytes(fetch(URL(URL(catalogUrl), release.apkFile)))
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        if (digest != release.sha256) {
            file.delete()
            throw IOException("Downloaded update does not match its checksum.")
        }
        return file
    }

    private fun fetch(url: URL): ByteArray {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
