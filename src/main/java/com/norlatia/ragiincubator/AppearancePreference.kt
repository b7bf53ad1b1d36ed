/*
 * Maps a stored enum name back to an entry; null, unknown or differently cased values become DARK.
 */
package com.norlatia.ragiincubator

enum class AppearancePreference(val label: String) {
    LIGHT("Light"),
    DARK("Dark"),
    SYSTEM("System"),
    ;

    companion object {
        fun fromStored(value: String?): AppearancePreference =
            entries.firstOrNull { it.name == value } ?: DARK
    }
}
