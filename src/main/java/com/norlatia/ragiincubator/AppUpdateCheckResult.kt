package com.norlatia.ragiincubator

/**
 * The three answers of an update check: a newer release, no newer release, or the reason it failed.
 */
sealed interface AppUpdateCheckResult {
    data class Available(val update: AvailableAppUpdate) : AppUpdateCheckResult

    data object UpToDate : AppUpdateCheckResult

    data class Failed(val reason: String) : AppUpdateCheckResult
}
