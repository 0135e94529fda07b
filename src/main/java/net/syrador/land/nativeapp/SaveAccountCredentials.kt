/*
 * Sends the new username and password with PUT, reloads the account, then leaves edit mode and
 * shows a confirmation.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveAccountCredentials(
    m: ParkModel,
    name: MutableState<String>,
    password: MutableState<String>,
    editing: MutableState<Boolean>,
    passwordConfirmation: MutableState<String>,
) {
    m.api.request(
        "/v1/account/credentials",
        "PUT",
        JSONObject().put("username", name.value).put("password", password.value),
    )
    m.loadAccount()
    editing.value = false
    // Reached only after the request and reload both return, so the form keeps its inputs until
    // then; the confirmation is cleared but never sent.
    password.value = ""
    passwordConfirmation.value = ""
    m.message = "账号资料已更新"
}
