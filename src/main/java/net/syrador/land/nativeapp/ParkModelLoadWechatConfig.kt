package net.syrador.land.nativeapp

import org.json.JSONObject

/**
 * Any request or cast failure is returned in the Result, never thrown.
 */
internal suspend fun ParkModel.loadWechatConfig(): Result<Unit> =
    runCatching{ wechatConfig = api.request("/v1/payments/wechat/config") as JSONObject }
