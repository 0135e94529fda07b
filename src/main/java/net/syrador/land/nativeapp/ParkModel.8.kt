package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ParkModel(application: Application) : AndroidViewModel(application) {
    val api = Api(ServerVault(application))
    private var applePoll: Job? = null
    private val appleVault = TokenVault(application, "apple-login")
    private val prefs = application.getSharedPreferences("park", Context.MODE_PRIVATE)
    private val fields = mutableStateMapOf<String, String>()
    private val media = mutableStateMapOf<String, List<Uri>>()
    private val submitting = mutableStateMapOf<String, Boolean>()
    private val scriptSubmissionGates = mutableMapOf<String, String>()
    private val submissionGates = mutableMapOf<String, String>()
    private val scriptJobs = mutableStateMapOf<String, String>()

    fun startAppleSignIn(binding: Boolean) = action {
        val url = prepareAppleSignIn(binding)
        getApplication<Application>().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun cancelAppleSignIn() { applePoll?.cancel(); appleVault.token = ""; appleSignInPending = false }

    fun resumeAppleSignIn() {
        // This returns early when a poll is already running, so two loops never complete the same
        // ticket. With no stored ticket there is nothing to resume.
        if (applePoll?.isActive == true || appleVault.token.isBlank()) return
        appleSignInPending = true
        applePoll = viewModelScope.launch {
            // The ticket is kept as JSON text. If the text cannot be parsed, the sign-in is
            // abandoned and the vault is cleared.
            val pending = runCatching { JSONObject(appleVault.token) }.getOrNull() ?: return@launch cancelAppleSignIn()
            if (pending.optLong("expires") < System.currentTimeMillis()) return@launch cancelAppleSignIn().also { message = "Apple 登录已过期，请重新开始" }
            // A bind started for another owner is dropped while a user is signed in, so the Apple
            // account is not bound to the wrong account.
            if (pending.text("mode") == "bind" && pending.text("owner") != owner && user != null) return@launch cancelAppleSignIn().also { message = "登录账号已变化，请重新开始" }
            // This reopens the tool the sign-in began from, but only when signed out with no tool
            // open.
            if (!signedIn && selectedToolId == null) catalog.tools.firstOrNull { it.id == pending.text("tool") }?.let(::openTool)
            // Poll every two seconds until the web sign-in is no longer pending or the ticket expires.
            while (isActive && appleVault.token.isNotBlank()) {
                try {
                    val response = api.request("/v1/auth/apple/web/complete", "POST", JSONObject()
                        .put("ticket", pending.text("ticket"))
                        .put("verifier", pending.text("verifier"))
                        .put("mode", pending.text("mode"))) as JSONObject
                    // Any status other than "pending" ends the poll. A login passes the saved
                    // draft on to acceptLoginResult.
                    if (response.text("status") != "pending") {
                        val bind = pending.text("mode") == "bind"
                        if (!bind) acceptLoginResult(response, pending.optJSONObject("draft"))
                        else { loadAccount(); sheet = "profile"; message = "Apple 账号已绑定" }
                        appleVault.token = ""; appleSignInPending = false; return@launch
                    }
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) {
                    // Only these statuses drop the stored ticket. Any other failure keeps the
                    // ticket, so a later resumeAppleSignIn() can poll again until it expires.
                    if (error is ApiException && error.status in setOf(400, 401, 409, 410)) { appleVault.token = ""; appleSignInPending = false }
                    message = error.message ?: ""
                    return@launch
                }
                // Expiry is checked again after each request, so a ticket that lapses mid-poll
                // stops before the next two-second wait.
                if (pending.optLong("expires") < System.currentTimeMillis()) {
                    appleVault.token = ""; appleSignInPending = false
                    return@launch run { message = "Apple 登录已过期，请重新开始" }
                }
                delay(2000)
            }
        }
    }

    suspend fun sendCode(mode: String, identity: String) = api.request(
        "/v1/auth/$mode/send-code", "POST", JSONObject().put(mode, identity)
    ) as JSONObject

    /**
     * This clears every per-user map and the pending Apple ticket, so no draft or poll carries
     * over to the next account.
     */
    fun signOut() { cancelAppleSignIn(); api.vault.token = ""; signedIn = false; user = null; wallet = JSONObject(); tasks = emptyList(); selectedTask = null; preview = null; comparisonTask = null; pendingAIConsent = null; pendingPaidCancellation = null; scriptSubmissionGates.clear(); submissionGates.clear(); submitting.clear(); fields.clear(); media.clear(); scriptJobs.clear(); selectedToolId = null; sheet = null; page = "home" }

    /**
     * Fields are keyed "toolId:blockId" and options "toolId:blockId:optionId". Each block is then
     * reset from the saved draft, so a block with no saved value gets "" and its options fall back
     * to their defaults.
     */
    fun openTool(t: Tool) { selectedToolId = t.id; page = "creation"; val saved = runCatching { JSONObject(prefs.getString("draft.$owner.${t.id}", "{}")!!) }.getOrNull() ?: JSONObject(); saved.optJSONObject("fields")?.let { value -> value.keys().forEach { fields["${t.id}:$it"] = value.text(it) } }; val job = saved.text("scriptJob").takeIf(String::isNotEmpty); if (job != null) scriptJobs[t.id] = job; saved.optJSONObject("media")?.let { value -> value.keys().forEach { key -> media["${t.id}:$key"] = value.optJSONArray(key).strings().map(Uri::parse) } }; t.blocks.forEach { b -> val k = "${t.id}:${b.id}"; fields[k] = saved.optJSONObject("fields")?.text(b.id) ?: ""; media[k] = saved.optJSONObject("media")?.optJSONArray(b.id).strings().map(Uri::parse); b.options.forEach { o -> fields["$k:${o.id}"] = saved.optJSONObject("fields")?.text("${b.id}:${o.id}", o.default) ?: o.default } } }
    fun updateField(toolId: String, field: String, value: String) { fields["$toolId:$field"] = value; saveDraft(toolId) }

}
