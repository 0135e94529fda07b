/*
 * Runs five ParkModel loads concurrently in the given scope and suspends until each one completes,
 * or resumes with the first exception any of them throws.
 */
package net.syrador.land.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun ParkModel.refreshAll(scope: CoroutineScope) = listOf(
    scope.async{runRefresh()},
    scope.async{runCreditNoticeRefresh()},
    scope.async{loadWechatConfig()},
    scope.async{loadAppleSignInAvailability()},
    scope.async{loadSignedInData()},
).awaitAll()
