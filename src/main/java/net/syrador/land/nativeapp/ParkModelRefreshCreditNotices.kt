package net.syrador.land.nativeapp

/**
 * Unread credit notices of the signed-in user; a failed request keeps the current list.
 */
internal suspend fun ParkModel.refreshCreditNotices() {
    if (!signedIn) { creditNotices = emptyList(); return }
    runCatching { api.request("/v1/notifications").optJSONArray("notifications").objects().filterNot { it.optBoolean("read") } }
        .onSuccess { creditNotices = it }
}
