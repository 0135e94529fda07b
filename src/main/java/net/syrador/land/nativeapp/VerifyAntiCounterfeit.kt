/*
 * Verifies a code through the API and stores the response's tag object in state owned by the
 * caller. If there is no tag object, null is stored.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun verifyAntiCounterfeit(model: ParkModel, value: String, data: MutableState<JSONObject?>) {
    val response = model.api.request("/v1/anti-counterfeit/verify", "POST", JSONObject().put("code", value))
    data.setUtilityData(response.optJSONObject("tag"))
}

internal fun MutableState<JSONObject?>.setUtilityData(data: JSONObject?) { value = data }
