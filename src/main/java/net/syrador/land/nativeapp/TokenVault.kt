package net.syrador.land.nativeapp

import android.content.Context

/**
 * Keeps one token per name in private prefs, so it survives restarts; "" means none.
 */
class TokenVault(context: Context, private val name: String = "session") {
    /**
     * All vaults share the "token_vault" file, and name is the key. Two vaults built with the same
     * name therefore share one token.
     */
    private val prefs = context.getSharedPreferences("token_vault", Context.MODE_PRIVATE)
    /**
     * Writing "" reads back as no token. apply() writes to disk asynchronously.
     */
    var token: String
        get() = prefs.getString(name, "").orEmpty()
        set(value) { prefs.edit().putString(name, value).apply() }
}
