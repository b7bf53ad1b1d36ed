/*
 * Lists the app's sections, each with a display title and a one-letter marker.
 */
package com.norlatia.ragiincubator

enum class ChamberSection(val title: String, val marker: String) {
    HOME("Home", "H"),
    MONITOR("Monitor", "M"),
    HISTORY("History", "R"),
    ANALYTICS("Analytics", "A"),
    SETTINGS("Settings", "S"),
}
