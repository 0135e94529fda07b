package net.syrador.land.nativeapp

/**
 * Wraps refresh so refreshAll can run it as one parallel job.
 */
internal suspend fun ParkModel.runRefresh(): Unit = refresh()
