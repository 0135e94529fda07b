/*
 * Sends the current scanned code to the redeem endpoint and reloads the account. On success it
 * clears the tag and reports the refreshed wallet credits.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun redeemCode(
    model: ParkModel,
    code: MutableState<String>,
    tag: MutableState<JSONObject?>,
    success: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        model.api.request(
            "/v1/anti-counterfeit/redeem",
            "POST",
            JSONObject().put("code", readScanCode(code)),
        )
        model.loadAccount()
        setScanTag(tag, null)
        setScanSuccess(success, "兑换成功，当前余额 ${creditsText(model.wallet.optDouble("credits"))} BBQ币")
    } catch (exception: Exception) {
        // A failure in either the request or the reload ends here, and a null message shows as an
        // empty error.
        setScanError(error, exception.message.orEmpty())
    }
}
