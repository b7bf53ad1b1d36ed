package com.norlatia.ragiincubator

internal suspend fun storeChamberSample(activity: SmartChamberActivity, sample: ChamberSample) {
    // The cutoff 2592000000 ms is 30 × 86,400,000 and matches the window in
    // loadRecentChamberSamples.
    activity.dao.insertSample(sample)
    // Drop samples older than 30 days
    activity.dao.deleteSamplesBefore(System.currentTimeMillis() - 2592000000L)
}
