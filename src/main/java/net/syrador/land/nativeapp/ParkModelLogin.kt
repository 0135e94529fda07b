/*
 * Signs in by password, or by posting the challenge id and code to the mode's verify endpoint. It
 * then cancels any Apple sign-in and applies the result.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

suspend fun ParkModel.loginRequest(mode: String, identity: String, secret: String, challenge: String) {
    val body = if (mode == "password") JSONObject().put("username", identity).put("password", secret) else JSONObject().put("challengeId", challenge).put("code", secret)
    val result = api.request("/v1/auth/${if (mode == "password") "password" else "$mode/verify"}", "POST", body)
    cancelAppleSignIn()
    acceptLoginResult(result)
}
