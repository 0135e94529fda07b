package net.syrador.land.nativeapp

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class ParkModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val appleVault = TokenVault(application, "bbqb.apple.v1")
    private val fields = mutableStateMapOf<String, String>()
    private val scriptJobs = mutableStateMapOf<String, String>()

    // URIs picked for media blocks, keyed with the "$toolId:" prefix.
    private val media = mutableStateMapOf<String, List<Uri>>()

    /**
     * Draft state is captured before fields, media and scriptJobs are cleared below, so the
     * guest's work is restored into the signed-in session.
     */
    private suspend fun acceptLoginResult(response: JSONObject, guestDraft: JSONObject? = null) {
        // The guest tool comes from the saved draft first; without one, the current tool is used
        // only while still signed out.
        val guestTool = guestDraft?.let { text(it, "tool") }?.takeIf { it.isNotBlank() }
            ?: selectedToolId.takeUnless { signedIn }
        val guestFields = guestDraft?.optJSONObject("fields")
        val guestMedia = guestDraft?.optJSONObject("media")
        val restoredFields = guestFields?.keys()?.asSequence()
            ?.associateWith { text(guestFields, it) }
            ?: fields.filterKeys { guestTool != null && it.startsWith("$guestTool:") }
        val restoredMedia = guestMedia?.keys()?.asSequence()?.associateWith {
            val array = guestMedia.optJSONArray(it) ?: JSONArray()
            (0 until array.length()).map { index -> Uri.parse(array.getString(index)) }
        } ?: media.filterKeys { guestTool != null && it.startsWith("$guestTool:") }
        val tool = catalog.tools.firstOrNull { it.id == guestTool }
        // Work counts as present when any media was picked, a text block is non-blank, or an
        // option differs from its default; otherwise the tool is reopened fresh.
        val restoredHasWork = restoredMedia.values.any { it.isNotEmpty() } || tool?.blocks.orEmpty().any { block ->
            block.kind in setOf("prompt", "story", "scriptEditor") &&
                !restoredFields["$guestTool:${block.id}"].isNullOrBlank() ||
                block.options.any { option -> restoredFields["$guestTool:${block.id}:${option.id}"]?.let { it != option.default } == true }
        }

        api.vault.token = text(response, "accessToken")
        signedIn = api.vault.token.isNotBlank()
        loadAccount()
        loadTasks()
        fields.clear()
        media.clear()
        scriptJobs.clear()
        selectedToolId = guestTool
        sheet = null
        if (guestTool != null) {
            if (restoredHasWork) {
                fields.putAll(restoredFields)
                media.putAll(restoredMedia)
                saveDraft(guestTool)
            } else {
                tool?.let(::openTool)
            }
            page = "creation"
        }
        message = "登录成功"
    }

    // 发起 Apple 网页登录：保存 ticket、校验码和访客草稿，返回授权地址。
    suspend fun prepareAppleSignIn(binding: Boolean = false): String {
        if (binding && !signedIn) error("请先登录当前账号")
        // The verifier is 32 random bytes in unpadded URL-safe Base64, so 43 characters; only its
        // SHA-256 challenge goes to the server, and the raw verifier stays in appleVault for the
        // later exchange.
        val verifier = Base64.encodeToString(
            SecureRandom().generateSeed(32),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8))
        val challenge = Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val mode = if (binding) "bind" else "login"
        val scheme = if (BuildConfig.APPLICATION_ID.endsWith(".nativeqa")) "bbqb-native-qa" else "bbqb-native"
        val started = api.request("/v1/auth/apple/web/start", "POST", JSONObject()
            .put("challenge", challenge)
            .put("mode", mode)
            .put("scheme", scheme)) as JSONObject
        val authorizationURL = Uri.parse(text(started, "authorizationURL"))
        // The returned address must be exactly Apple's https authorize endpoint on
        // appleid.apple.com; anything else is rejected before the browser is opened.
        if (authorizationURL.scheme != "https" || authorizationURL.host != "appleid.apple.com" || authorizationURL.path != "/auth/authorize") {
            error("Apple 登录地址无效")
        }
        val ticket = text(started, "ticket")
        // The ticket must be exactly 43 URL-safe Base64 characters, the same length as an unpadded
        // 32-byte value.
        if (!ticket.matches(Regex("[A-Za-z0-9_-]{43}"))) {
            error("Apple 登录校验信息无效")
        }
        // A guest draft is kept only when not signed in with a tool open, so work done before
        // login can survive the browser round trip.
        val guestDraft = if (!signedIn && selectedToolId != null) JSONObject()
            .put("tool", selectedToolId)
            .put("fields", JSONObject(fields.filterKeys { it.startsWith("$selectedToolId:") }))
            .put("media", JSONObject().apply {
                media.filterKeys { it.startsWith("$selectedToolId:") }.forEach { (key, uris) ->
                    put(key, JSONArray(uris.map { it.toString() }))
                }
            })
        else null
        appleVault.token = JSONObject()
            .put("draft", guestDraft)
            .put("ticket", text(started, "ticket"))
            .put("verifier", verifier)
            .put("mode", mode)
            .put("owner", if (binding) owner else "")
            .put("tool", selectedToolId ?: "")
            .put("expires", System.currentTimeMillis() + started.optLong("expiresIn", 600).coerceIn(1, 600) * 1000)
            .toString()
        appleSignInPending = true
        return authorizationURL.toString()
    }
}
