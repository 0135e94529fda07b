/*
 * Checks WeChat payments first, then reloads the account, suspending on each in turn.
 */
package net.syrador.land.nativeapp

internal suspend fun rechargeRefresh(m: ParkModel) {
    m.checkWechatPayments()
    m.loadAccount()
}
