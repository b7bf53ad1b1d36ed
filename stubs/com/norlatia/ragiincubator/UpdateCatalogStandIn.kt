/*
 * Stand-in for the update catalog server (outside the product): a small HTTP server on localhost that
 * serves a catalog JSON at /update.json (packageName, versionCode, versionName, apkFile, sha256,
 * releaseNotes) and the APK file it names. The catalog's sha256 is computed from the file when the
 * server starts; the file itself is read anew on each download. It runs within the tests and the
 * start, or by itself:
 *   java ... UpdateCatalogStandIn <versionCode> <versionName> <releaseNotes> <apk file> [port]
 */
package com.norlatia.ragiincubator

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateCatalogStandIn(
    versionCode: Long,
    versionName: String,
    releaseNotes: String,
    private val apk: File,
    port: Int = DEFAULT_PORT,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val catalogUrl get() = "http://localhost:${server.address.port}/update.json"

    init {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val catalog = listOf(
            "packageName" to "\"com.norlatia.ragiincubator\"",
            "versionCode" to "$versionCode",
            "versionName" to json(versionName),
            "apkFile" to json(apk.name),
            "sha256" to "\"$sha256\"",
            "releaseNotes" to json(releaseNotes),
        ).joinToString(",", "{", "}") { (key, value) -> "\"$key\":$value" }
        server.createContext("/update.json") { it.respond(catalog.toByteArray(), "application/json") }
        server.createContext("/${apk.name}") { it.respond(apk.readBytes(), "application/vnd.android.package-archive") }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun HttpExchange.respond(body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private fun json(text: String) = text.map { char ->
        when {
            char == '"' || char == '\\' -> "\\$char"
            char < ' ' -> "\\u%04x".format(char.code)
            else -> "$char"
        }
    }.joinToString("", "\"", "\"")

    companion object {
        const val DEFAULT_PORT = 8711

        @JvmStatic
        fun main(args: Array<String>) {
            val server = UpdateCatalogStandIn(args[0].toLong(), args[1], args[2], File(args[3]), args.getOrNull(4)?.toInt() ?: DEFAULT_PORT)
            println("Serving ${server.catalogUrl}")
        }
    }
}
