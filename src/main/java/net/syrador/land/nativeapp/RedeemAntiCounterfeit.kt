/*
 * Redeems a code, reloads the account, then opens the profile sheet with a message.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

internal suspend fun redeemAntiCounterfeit(model: ParkModel, value: String) {
    model.api.request("/v1/anti-counterfeit/redeem", "POST", JSONObject().put("code", value))
    model.loadAccount()
    model.sheet = "profile"
    model.message = "已领取奖励"
}
