/*
 * Inserts each new sample, then prunes old history on every store, so storage stays bounded
 * without a separate cleanup job.
 */
package com.norlatia.ragiincubator

internal suspend fun storeChamberSample(activity: SmartChamberActivity, sample: ChamberSample) {
    activity.dao.insertSample(sample)
    // Drop samples older than 30 days
    activity.dao.deleteSamplesBefore(System.currentTimeMillis() - HISTORY_RETENTION_MS)
}
