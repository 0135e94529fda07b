package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

class ParkModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    internal val prefs = application.getSharedPreferences("bbqb_native", Context.MODE_PRIVATE)
    private var refreshJob: Job? = null
    private var applePoll: Job? = null
    private var checkingPayments = false

    suspend fun checkWechatPayments() {
        // Overlapping calls are skipped; the finally block always clears the flag, even on an
        // early return.
        if (checkingPayments || user == null) return
        checkingPayments = true
        try {
            val owner = owner
            val key = "wechat.orders.$owner"
            // A malformed stored callback is treated as empty instead of throwing.
            runCatching { JSONObject(prefs.getString("wechat.callback", "{}")!!) }.getOrElse { JSONObject() }.let { callback ->
                if (callback.optString("owner") == owner) {
                    val code = callback.optInt("code", -999)
                    paymentStatus = when (code) {
                        0 -> "微信已返回，正在核对到账状态…"
                        -2 -> "已取消本次支付；如已扣款，请刷新到账状态。"
                        else -> "微信支付未完成；如已扣款，请刷新到账状态。"
                    }
                    // The callback is removed once shown so its status is reported only once.
                    prefs.edit().remove("wechat.callback").apply()
                }
            }
            val orders = JSONObject(prefs.getString(key, "{}")!!)
            val stale = orders.keys().asSequence().toList().filter { ref ->
                val created = orders.optLong(ref)
                // Orders older than a day are dropped without asking the server.
                if (System.currentTimeMillis() - created > 86_400_000L) return@filter true
                // A failed request keeps the order for the next check.
                val body = runCatching { api.request("/v1/payments/wechat/orders/$ref") }.getOrNull() ?: return@filter false
                // A non-local return leaves the whole check if the account changed during the
                // request, so nothing is pruned for the wrong owner.
                if (owner != this.owner) return
                val state = body.optJSONObject("order")?.optString("state")
                if (state == "paid") {
                    loadAccount()
                    if (owner != this.owner) return
                    paymentStatus = "充值成功，BBQ币已到账"
                    message = paymentStatus
                    true
                } else false
            }.toSet()
            if (owner != this.owner) return
            // Orders are re-read rather than reusing the snapshot, so orders saved while the
            // requests ran are kept and only settled or expired refs are removed.
            val current = JSONObject(prefs.getString(key, "{}")!!)
            stale.forEach { current.remove(it) }
            prefs.edit().putString(key, current.toString()).apply()
        } finally {
            checkingPayments = false
        }
    }

    fun stopForeground() {
        refreshJob?.cancel()
        applePoll?.cancel()
    }

    fun refresh() {
        if (refreshing) return
        viewModelScope.launch {
            refreshing = true
            // supervisorScope keeps one failing child from cancelling the others before the flag
            // is reset.
            supervisorScope { refreshInScope() }
            refreshing = false
        }
    }

    private fun homeAdFile(url: String): File {
        // The SHA-256 hex digest gives each URL a stable 64-character file name.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(getApplication<Application>().filesDir, "home-ad-$hash")
    }

    fun getHomeAdUri(): String? {
        val slot = home.optJSONObject("slot") ?: return null
        if (text(slot, "mode") != "ad") return null
        val url = text(slot, "imageURL")?.takeIf { it.isNotBlank() } ?: return null
        // Returns null until the image file exists on disk.
        val file = homeAdFile(url).takeIf { it.isFile } ?: return null
        return Uri.fromFile(file).toString()
    }

}
