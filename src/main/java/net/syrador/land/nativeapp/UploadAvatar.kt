package net.syrador.land.nativeapp

import android.net.Uri

private suspend fun uploadAvatar(m: ParkModel, uri: Uri) {
    m.api.request(
        "/v1/account/avatar",
        "POST",
        body = m.api.multipart(emptyMap(), listOf("avatar" to uri)),
    )
    m.loadAccount()
    m.setMessage("头像已更新")
}
