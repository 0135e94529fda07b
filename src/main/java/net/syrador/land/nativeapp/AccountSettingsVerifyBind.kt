/*
 * Submits the code against the challenge id from `sendBindCode`, then reloads the account and
 * opens the profile sheet.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun verifyBindCode(
    m: ParkModel,
    kind: String,
    challenge: MutableState<String>,
    code: MutableState<String>,
    note: MutableState<String>,
) {
    try {
        m.api.request(
            "/v1/account/bind/$kind/verify",
            "POST",
            JSONObject().put("challengeId", challenge.value).put("code", code.value),
        )
        // Runs only if the request did not throw. On failure the sheet stays unchanged.
        m.loadAccount()
        m.sheet = "profile"
    } catch (e: Exception) {
        note.value = e.message.orEmpty()
    }
}
