package com.norlatia.ragiincubator

// Samples from the last 30 days
internal suspend fun loadRecentChamberSamples(activity: SmartChamberActivity): List<ChamberSample> =
    activity.dao.samplesSince(System.currentTimeMillis() - HISTORY_RETENTION_MS)
