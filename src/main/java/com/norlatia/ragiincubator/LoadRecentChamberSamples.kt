package com.norlatia.ragiincubator

// Samples from the last 30 days
private suspend fun loadRecentChamberSamples(activity: SmartChamberActivity): List<ChamberSample> =
    activity.dao.samplesSince(System.currentTimeMillis() - 2592000000L)
