package net.syrador.land.nativeapp

/**
 * Refreshes the catalog and the home content so refreshAll can run them as one parallel job.
 */
internal suspend fun ParkModel.runRefresh() { refreshCatalog(); refreshHome() }
