/*
 * Sends DELETE to the account endpoint, then signs out and posts a confirmation message.
 */
package net.syrador.land.nativeapp

internal suspend fun deleteAccount(m: ParkModel) {
    m.api.request("/v1/account", "DELETE")
    m.signOut()
    m.message = "账号已注销"
}
