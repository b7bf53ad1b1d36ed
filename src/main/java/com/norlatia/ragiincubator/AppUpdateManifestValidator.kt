/*
 * Checks an update catalog entry against this app's package name and fixed format rules, and
 * builds an AvailableAppUpdate only when every check passes; the first failed require throws
 * IllegalArgumentException with its message.
 */
package com.norlatia.ragiincubator

object AppUpdateManifestValidator {
    /**
     * A version name must start with a letter or digit and be 1 to 32 characters long, using only
     * letters, digits, dot, plus, underscore and hyphen.
     */
    private val versionNamePattern = Regex("^[A-Za-z0-9][A-Za-z0-9.+_-]{0,31}$")
    /**
     * The version in the file name must have two or three numeric parts, such as v1.2 or v1.2.3,
     * so v1 alone fails.
     */
    private val apkFilePattern = Regex("^nexora-smart-chamber-v\\d+(?:\\.\\d+){1,2}\\.apk$")
    private val sha256Pattern = Regex("^[A-Fa-f0-9]{64}$")

    fun validate(
        expectedPackageName: String,
        packageName: String,
        versionCode: Long,
        versionName: String,
        apkFile: String,
        sha256: String,
        releaseNotes: String,
    ): AvailableAppUpdate {
        require(packageName == expectedPackageName) { "Update catalog package does not match this app." }
        require(versionCode > 0L) { "Update catalog version code is invalid." }
        require(versionName.matches(versionNamePattern)) { "Update catalog version name is invalid." }
        require(apkFile.matches(apkFilePattern)) { "Update catalog APK filename is invalid." }
        require(sha256.matches(sha256Pattern)) { "Update catalog checksum is invalid." }
        require(releaseNotes.length <= 500) { "Update catalog release notes are too long." }
        // The checksum may arrive in either case, but it is always stored in lowercase.
        return AvailableAppUpdate(
            versionCode = versionCode,
            versionName = versionName,
            apkFile = apkFile,
            sha256 = sha256.lowercase(),
            releaseNotes = releaseNotes,
        )
    }
}
