/*
 * Adopts and caches the fetched catalog unless its version is older than the current one. On any
 * failure, including a parse error, the saved catalog stays and a notice is shown.
 */
package net.syrador.land.nativeapp

suspend fun ParkModel.refreshCatalog(): Result<Unit> = runCatching {
    val json = api.request("/v1/creation-park/catalog")
    val next = Catalog.parse(json)
    if (next.version >= catalog.version) {
        catalog = next
        prefs.edit().putString("catalog", json.toString()).apply()
    }
}.onFailure { message = "工具目录暂未刷新，正在使用已保存版本" }
