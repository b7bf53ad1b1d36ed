/*
 * Holds one parsed status line with its raw text, and derives ready and unsafe flags from the
 * string fields.
 */
package com.norlatia.ragiincubator

data class ControllerStatus(
    val raw: String,
    val temperatureC: Double? = null,
    val humidityPercent: Double? = null,
    val targetC: Double? = null,
    val heater: String? = null,
    val sensor: String? = null,
    val safety: String? = null,
    val lockout: String? = null,
    val legacyHeaterReady: Boolean = false,
) {
    val ready: Boolean
        get() = if (legacyHeaterReady) {
            true
        } else {
            sensor == "OK" && safety == "NORMAL"
        }

    /**
     * Since && binds tighter than ||, lockout counts only when present and not NONE.
     */
    val unsafe: Boolean
        get() = safety == "LOCKOUT" ||
            sensor == "ERROR" ||
            lockout != null &&
            lockout != "NONE"
}
