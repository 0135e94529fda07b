/*
 * Uploads the URI as a multipart avatar part with no text fields, then reloads the account and
 * posts a message.
 */
package net.syrador.land.nativeapp

import android.net.Uri

internal suspend fun uploadAvatar(m: ParkModel, uri: Uri) {
    m.api.request(
        "/v1/account/avatar",
        "POST",
        body = m.api.multipart(emptyMap(), listOf("avatar" to uri)),
    )
    m.loadAccount()
    m.message = "头像已更新"
}
