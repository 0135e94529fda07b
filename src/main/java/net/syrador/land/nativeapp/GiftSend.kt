/*
 * Sends credits as a gift and shows the outcome in Compose states owned by the caller, with each
 * state write wrapped in a small named setter.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import org.json.JSONObject

internal suspend fun sendGift(
    model: ParkModel,
    target: String,
    parsed: BigDecimal,
    requestId: String,
    note: MutableState<String>,
    success: MutableState<String>,
    amount: MutableState<String>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // The amount goes out as a double, the note is trimmed, and requestId is passed as the
        // request key.
        model.api.request(
            "/v1/wallet/gifts",
            "POST",
            JSONObject().put("recipientId", target).put("amount", parsed.toDouble()).put("note", note.giftNote().trim()),
            key = requestId,
        )
        success.setGiftSuccess("已向 BBQB ID $target 赠送 ${creditsText(parsed.toDouble())} 个BBQ币")
        // Fields are cleared only once the request returns, so a failed send keeps what was typed.
        amount.setGiftAmount("")
        note.setGiftNote("")
        model.loadAccount()
    } catch (e: Exception) {
        // A null exception message becomes an empty error string.
        error.setGiftError(e.message.orEmpty())
    } finally {
        // Runs after success or failure, so the sending flag is always reset.
        sending.setGiftSending(false)
    }
}

internal fun MutableState<String>.giftNote(): String = value

internal fun MutableState<String>.setGiftNote(text: String) { value = text }

internal fun MutableState<String>.setGiftAmount(text: String) { value = text }

internal fun MutableState<String>.setGiftSuccess(text: String) { value = text }

internal fun MutableState<String>.setGiftError(text: String) { value = text }

internal fun MutableState<Boolean>.setGiftSending(sending: Boolean) { value = sending }
