/*
 * Delegates to refreshCreditNotices so refreshAll can start it as one Unit-returning job.
 */
package net.syrador.land.nativeapp

internal suspend fun ParkModel.runCreditNoticeRefresh(): Unit = refreshCreditNotices()
