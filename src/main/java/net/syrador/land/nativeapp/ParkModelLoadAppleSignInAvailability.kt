package net.syrador.land.nativeapp

import org.json.JSONObject

internal suspend fun ParkModel.loadAppleSignInAvailability(): Unit {
    // Any failure or non-object reply counts as sign-in unavailable.
    val cfg = runCatching{ (api.request("/v1/auth/apple/web/config") as JSONObject).optBoolean("enabled") }.getOrDefault(false)

    appleSignInAvailable = cfg
}
