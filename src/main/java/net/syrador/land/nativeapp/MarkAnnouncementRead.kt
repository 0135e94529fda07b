package net.syrador.land.nativeapp

import android.net.Uri
import org.json.JSONObject

internal suspend fun markAnnouncementRead(m: ParkModel, announcement: JSONObject) {
    // The id is URI-encoded so any slash or reserved character stays inside one path segment.
    m.api.request("/v1/notifications/${Uri.encode(announcement.text("id"))}/read", "POST")
    // refresh() skips while one is running, so the notices are re-read here first.
    m.refreshCreditNotices()
    m.refresh()
}
