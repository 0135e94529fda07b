package net.syrador.land.nativeapp

internal suspend fun ParkModel.loadSignedInData(): Unit {
    // Token captured before loading, to tell later whether the session changed.
    val gen = api.vault.token
    if( !signedIn) return
    runCatching{
        loadAccount()
        checkWechatPayments()
        loadTasks()
    }.onFailure{
        // Only report the error if the session that started the load is still current
        if(gen == api.vault.token) handle(it)
    }
}
