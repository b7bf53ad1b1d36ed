/*
 * A suspending collector that replaces the activity's `samples` with each received list,
 * discarding the previous one.
 */
package com.norlatia.ragiincubator

class HistorySamplesCollector(
    private val activity: SmartChamberActivity
) : suspend (List<ChamberSample>) -> Unit {
    override suspend fun invoke(samples: List<ChamberSample>) {
        activity.uiState.value = activity.uiState.value.copy(
            samples = samples
        )
    }
}
