/*
 * Delegates downloading and verifying the release's APK to AppUpdateClient and returns the file.
 */
package com.norlatia.ragiincubator

import java.io.File

internal fun downloadAppUpdateApk(
    activity: SmartChamberActivity,
    release: AvailableAppUpdate
): File = AppUpdateClient.downloadAndVerify(activity, release)
