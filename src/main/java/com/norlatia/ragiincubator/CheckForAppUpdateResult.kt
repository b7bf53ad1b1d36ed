package com.norlatia.ragiincubator

/**
 * Nothing is cached here; each call goes straight to AppUpdateClient.checkForUpdate.
 */
private fun checkForAppUpdateResult(): AppUpdateCheckResult = AppUpdateClient.checkForUpdate(711L)
