/*
 * Parses text lines from the controller: status lines, bare or acknowledged target values, and
 * error replies. A status line is either a pipe-delimited NEXORA/1 STATUS record or
 * comma-separated KEY=VALUE pairs, and both become a ControllerStatus. Any line that fits neither
 * returns null. Each target check shares one rule: a finite value within 1 to 60 in 0.5 steps.
 */
package com.norlatia.ragiincubator

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

object ControllerProtocol {
    const val MIN_TARGET_C: Double = 1.0
    const val MAX_TARGET_C: Double = 60.0

    private val STATUS_KEYS = setOf(
        "TEMP",
        "HUM",
        "TARGET",
        "HEATER",
        "SENSOR",
        "SAFETY",
        "LOCKOUT",
    )

    fun parseStatus(raw: String): ControllerStatus? {
        val trimmed = raw.trim()

        // This branch needs exactly six pipe fields. The heater token comes from field 2 and the
        // sensor token from field 3, with SENSOR_OK and SENSOR_FAULT mapped to OK and ERROR.
        // legacyHeaterReady compares the raw, case-sensitive fields.
        if (trimmed.startsWith("NEXORA/1|STATUS|")) {
            val fields = trimmed.split('|')

            if (fields.size != 6) {
                return null
            }

            val heater = fields[2].uppercase(Locale.US)
            val sensor = when (fields[3].uppercase(Locale.US)) {
                "SENSOR_OK" -> "OK"
                "SENSOR_FAULT" -> "ERROR"
                else -> fields[3].uppercase(Locale.US)
            }

            return ControllerStatus(
                raw = trimmed,
                heater = heater,
                sensor = sensor,
                legacyHeaterReady = fields[2] == "HEATER_READY" &&
                    fields[3] == "SENSOR_OK",
            )
        }

        val values = trimmed
            .split(',')
            .mapNotNull { field ->
                val separator = field.indexOf('=')
                // A field with no '=' gives -1, and one starting with '=' gives 0, so both are
                // dropped. Under toMap, the last of any duplicate keys wins.
                if (separator <= 0) {
                    null
                } else {
                    val key = field
                        .substring(0, separator)
                        .trim()
                        .uppercase(Locale.US)
                    val value = field
                        .substring(separator + 1)
                        .trim()
                        .uppercase(Locale.US)
                    key to value
                }
            }
            .toMap()

        // With no known key the line is rejected, so other replies such as OK: or ERR: are not
        // read as status.
        if (values.keys.none { it in STATUS_KEYS }) {
            return null
        }

        val temperature = values["TEMP"]
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() }

        val humidity = values["HUM"]
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it in 0.0..100.0 }

        // Targets are only accepted in 0.5 degree steps.
        val target = values["TARGET"]
            ?.toDoubleOrNull()
            ?.takeIf { target ->
                target.isFinite() &&
                    target in MIN_TARGET_C..MAX_TARGET_C &&
                    abs((target * 2.0) - round(target * 2.0)) < 0.0001
            }

        // A heater value other than ON or OFF becomes null; SENSOR, SAFETY and LOCKOUT pass
        // through uppercased and unchecked.
        val heater = values["HEATER"]
            ?.takeIf { it == "ON" || it == "OFF" }

        return ControllerStatus(
            raw = trimmed,
            temperatureC = temperature,
            humidityPercent = humidity,
            targetC = target,
            heater = heater,
            sensor = values["SENSOR"],
            safety = values["SAFETY"],
            lockout = values["LOCKOUT"],
        )
    }

    fun parseTarget(raw: String): Double? {
        val value = raw
            .trim()
            .removePrefix("TARGET=")
            .trim()
            .toDoubleOrNull()

        // 37.5 passes because 75 equals round(75). 37.3 fails because 74.6 rounds to 75, off by
        // 0.4. 0.5 fails because it is below 1.0.
        return if (
            value != null &&
            value.isFinite() &&
            value in MIN_TARGET_C..MAX_TARGET_C &&
            abs((value * 2.0) - round(value * 2.0)) < 0.0001
        ) {
            value
        } else {
            null
        }
    }

    fun parseTargetAcknowledgement(raw: String): Double? {
        // The whole trimmed line must match, in any case. A negative number is captured here but
        // is then rejected by parseTarget's range check.
        val match = TARGET_ACK_REGEX.matchEntire(raw.trim()) ?: return null

        return parseTarget(match.groupValues[1])
    }

    fun isTargetRejection(raw: String): Boolean {
        // Any reply starting with ERR:, in any case, counts as a rejection.
        return raw.trim().startsWith("ERR:", ignoreCase = true)
    }

    private val TARGET_ACK_REGEX = Regex(
        pattern = """OK:TARGET=(-?\d+(?:\.\d+)?)""",
        option = RegexOption.IGNORE_CASE,
    )
}
