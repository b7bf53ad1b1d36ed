/*
 * Delegates the update check to AppUpdateClient with a fixed 711L argument.
 */
package com.norlatia.ragiincubator

internal fun checkForAppUpdateResult(): AppUpdateCheckResult = AppUpdateClient.checkForUpdate(711L)
