package net.syrador.land.nativeapp

/**
 * Any request failure is returned in the Result, never thrown.
 */
internal suspend fun ParkModel.loadWechatConfig(): Result<Unit> =
    runCatching{ wechatConfig = api.request("/v1/payments/wechat/config") }
