package com.norlatia.ragiincubator

enum class AccentPreference(val label: String, val color: Int) {
    FOREST("Forest", 0xFF315B45.toInt()),
    OCEAN("Ocean", 0xFF2F5F8A.toInt()),
    AMBER("Amber", 0xFF9A6418.toInt()),
    PLUM("Plum", 0xFF6D3F73.toInt()),
    ;

    companion object {
        /**
         * Matches the enum name, not the label; null or unknown values give FOREST, the graph's own
         * line colour.
         */
        fun fromStored(value: String?): AccentPreference =
            entries.firstOrNull { it.name == value } ?: FOREST
    }
}
