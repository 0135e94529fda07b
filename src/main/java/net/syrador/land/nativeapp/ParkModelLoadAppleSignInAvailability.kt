/*
 * Sets appleSignInAvailable from the config's enabled flag, false on any failure.
 */
package net.syrador.land.nativeapp

internal suspend fun ParkModel.loadAppleSignInAvailability(): Unit {
    appleSignInAvailable = runCatching{ api.request("/v1/auth/apple/web/config").optBoolean("enabled") }.getOrDefault(false)
}
