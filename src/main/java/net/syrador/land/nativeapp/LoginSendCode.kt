/*
 * Sends a login code and stores its challenge id and resend countdown. Results are dropped if
 * `mode` or `identity` changed while the request was pending.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun sendLoginCode(
    mode: MutableState<String>,
    identity: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    m: ParkModel,
    challenge: MutableState<String>,
    countdown: MutableIntState,
) {
    // 使用快照校验，跨 suspend 后输入已变化时旧结果不会回写
    val expectedMode = mode.value
    val expectedIdentity = identity.value
    sending.value = true
    error.value = ""
    runCatching {
        m.sendCode(expectedMode, expectedIdentity)
    }.onSuccess { response ->
        if (mode.value == expectedMode && identity.value == expectedIdentity) {
            challenge.value = response.text("challengeId")
            // The countdown is 60 when the response has no `resendAfter`.
            countdown.value = response.optInt("resendAfter", 60)
            error.value = "\u9A8C\u8BC1\u7801\u5DF2\u53D1\u9001\uFF0C\u8BF7\u68C0\u67E5\u77ED\u4FE1"
        }
    }.onFailure {
        if (mode.value == expectedMode && identity.value == expectedIdentity) {
            error.value = it.message.orEmpty()
        }
    }
    // 模式切换后旧请求不再重置发送状态
    if (mode.value == expectedMode) {
        sending.value = false
    }
}
