/*
 * Holds an accepted update entry; isNewerThan compares version codes only, so an equal code is not
 * newer.
 */
package com.norlatia.ragiincubator

data class AvailableAppUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkFile: String,
    val sha256: String,
    val releaseNotes: String,
) {
    fun isNewerThan(currentVersionCode: Long): Boolean = versionCode > currentVersionCode
}
