/*
 * Requests a bind code for the given kind and stores the returned challenge id in `challenge`, or
 * the error message in `note`.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendBindCode(m: ParkModel, kind: String, value: MutableState<String>, challenge: MutableState<String>, note: MutableState<String>) {
    try {
        val json = m.api.request(
            "/v1/auth/$kind/send-code",
            "POST",
            JSONObject().put(kind, value.value).put("purpose", "bind")
        )
        challenge.value = json.text("challengeId")
        note.value = "\u9A8C\u8BC1\u7801\u5DF2\u53D1\u9001"
    } catch (e: Exception) {
        // On an exception, `challenge` keeps its earlier value.
        note.value = e.message.orEmpty()
    }
}
