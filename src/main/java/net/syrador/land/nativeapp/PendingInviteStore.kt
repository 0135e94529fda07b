/*
 * Keeps one pending inviter in private shared preferences and rebuilds an invite link from it.
 * remember stores what inviterFromCode yields, and complete clears the value only when that code
 * matches it.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.content.SharedPreferences

class PendingInviteStore(context: Context) {
    private val prefs = context.getSharedPreferences("native_park", Context.MODE_PRIVATE)

    /**
     * Returns an empty string when no inviter is stored.
     */
    fun code(): String =
        prefs.getString("pending.inviter", null)?.let { "https://syrador.net/invite/$it" }.orEmpty()

    fun remember(code: String) {
        inviterFromCode(code)?.let {
            prefs.edit().putString("pending.inviter", it).apply()
        }
    }

    fun complete(code: String) {
        // A code for a different inviter leaves the stored one in place.
        if (inviterFromCode(code) == prefs.getString("pending.inviter", null)) {
            prefs.edit().remove("pending.inviter").apply()
        }
    }
}
