/*
 * Each sensor kind carries a display label and its unit text.
 */
package com.norlatia.ragiincubator

enum class SensorKind(val label: String, val unit: String) {
    TEMPERATURE("Temperature", "\u00b0C"),
    HUMIDITY("Relative humidity", "% RH"),
    VOC_RAW("VOC raw signal", "ticks"),
}
