/*
 * Runs loadHome and returns any exception as a failed Result instead of throwing it.
 */
package net.syrador.land.nativeapp

import kotlin.Result

suspend fun ParkModel.refreshHome(): Result<Unit> = runCatching { loadHome() }
