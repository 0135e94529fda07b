package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ParkModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    private val prefs = application.getSharedPreferences("bbqb.native", Context.MODE_PRIVATE)
    private val fields = mutableStateMapOf<String, String>()
    private val media = mutableStateMapOf<String, List<Uri>>()
    private val submitting = mutableStateMapOf<String, Boolean>()
    private val submissionGates = mutableMapOf<String, String>()
    private val scriptJobs = mutableStateMapOf<String, String>()

    fun updateMedia(toolId: String, b: Block, uris: List<Uri>) {
        // Keep read access to the picked files across restarts.
        uris.forEach { runCatching { getApplication<Application>().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        // Media and field entries are keyed "toolId:blockId" so one map serves every tool.
        val key = "$toolId:${b.id}"
        // Single-file blocks and the singleLarge or motionFramePicker styles keep only the newest
        // pick. Other blocks append, drop duplicates and cap at maximum, treating zero or less as
        // one. For example, maximum 3 with [a, b] plus [b, c, d] gives [a, b, c].
        media[key] = if (b.maximum == 1 || b.style in setOf("singleLarge", "motionFramePicker")) uris.takeLast(1) else ((media[key] ?: emptyList()) + uris).distinct().take(b.maximum.coerceAtLeast(1))
        // Changing a source file must return the tool to a fresh processing state.
        if (b.kind == "imageUpload") { media.remove("$toolId:annotationOutput"); fields.remove("$toolId:annotationMarks"); fields.remove("$toolId:annotationSummary") }
        if (b.kind == "videoUpload") { media.remove("$toolId:frameOutput"); fields.remove("$toolId:framePosition"); fields.remove("$toolId:sourceVideoDuration") }
        // Any change of source files clears the chosen result.
        fields.remove("$toolId:selectedResult")
        saveDraft(toolId)
    }

    fun removeMedia(toolId: String, b: Block, uri: Uri) {
        val key = "$toolId:${b.id}"
        // Removing a URI that is not in the list leaves the list unchanged.
        media[key] = ((media[key] ?: emptyList()) - uri)
        fields.remove("$toolId:selectedResult")
        if (b.kind == "imageUpload") { media.remove("$toolId:annotationOutput"); fields.remove("$toolId:annotationMarks"); fields.remove("$toolId:annotationSummary") }
        if (b.kind == "videoUpload") { media.remove("$toolId:frameOutput"); fields.remove("$toolId:framePosition"); fields.remove("$toolId:sourceVideoDuration") }
        saveDraft(toolId)
    }

    /** Adds a numbered reference label for the attachment to the tool's prompt or story field. */
    fun insertReference(t: Tool, uri: Uri) {
        val isImage = api.mimeType(uri).startsWith("image/")
        val isVideo = api.mimeType(uri).startsWith("video/")
        // Numbering counts only attachments of the same category across all upload blocks in block
        // order, so the second image overall becomes image 2 even if it sits in a different block.
        val resources = t.blocks.filter { it.kind.endsWith("Upload") }.flatMap { media[t.id + ":" + it.id] ?: emptyList() }.filter {
            val type = api.mimeType(it); if (isImage) type.startsWith("image/") else if (isVideo) type.startsWith("video/") else !type.startsWith("image/") && !type.startsWith("video/")
        }
        // If the URI is not among the tool's attachments, nothing is inserted.
        val index = resources.indexOf(uri).takeIf { it >= 0 } ?: return
        val label = "【" + (if (isImage) "图片" else if (isVideo) "视频" else "素材") + (index + 1) + "】"
        // The prompt block is preferred; the story block is used only when there is no prompt
        // block.
        val target = t.blocks.firstOrNull { it.kind == "prompt" } ?: t.blocks.firstOrNull { it.kind == "story" } ?: return
        val current = fields[t.id + ":" + target.id].orEmpty()
        // The same label is never added twice. It is appended after one space, and leading
        // whitespace is trimmed when the field was empty.
        if (!current.contains(label)) updateField(t.id, target.id, (current.trimEnd() + " " + label).trimStart())
    }

    fun saveDraft(toolId: String) {
        // Stored names drop the "toolId:" prefix. The draft key includes the owner, so each
        // account keeps its own drafts.
        val prefix = "$toolId:"; val scalar = JSONObject(); fields.filterKeys { it.startsWith(prefix) }.forEach { scalar.put(it.key.removePrefix(prefix), it.value) }
        val uris = JSONObject(); media.filterKeys { it.startsWith(prefix) }.forEach { uris.put(it.key.removePrefix(prefix), JSONArray(it.value.map(Uri::toString))) }
        prefs.edit().putString("draft.$owner.$toolId", JSONObject().put("fields", scalar).put("media", uris).put("scriptJob", scriptJobs[toolId].orEmpty()).toString()).apply()
    }
    /** Submits the first image of a finished task of this tool's workflow to the image-to-live workflow. */
    fun requestGeneratedImageToLive(t: Tool) {
        // Only the first image of the first successful task with images is used; if there is none,
        // nothing happens.
        val image = tasks.firstOrNull { it.workflow == t.workflow && it.state == "success" && !it.images.isNullOrEmpty() }?.images?.firstOrNull() ?: return
        val live = Block(
            "generatedImageToLive", "submit", "图片转Live", "", "", false, 1, emptyList(), "", "", 1,
            JSONObject().put("endpoint", "/v1/workflow-tasks").put("sourceResultURL", image)
        )
        // Blocks are emptied so that the parameters carry only this request, not the source tool's
        // inputs.
        requestSubmission(t.copy(workflow = "video.image-to-live.v1", blocks = emptyList()), live)
    }


    /** Non-local workflows need sign-in and AI data-sharing consent before they are submitted. */
    fun requestSubmission(t: Tool, b: Block) {
        if (!signedIn && !t.workflow.startsWith("local.")) { setSheet("login"); return }
        // Consent is checked only when it was remembered earlier; otherwise the request waits in
        // pendingAIConsent.
        if (!t.workflow.startsWith("local.") && !prefs.getBoolean("bbqb.aiDataSharingConsent.v1", false)) {
            pendingAIConsent = t to b
            return
        }
        submit(t, b)
    }
    fun acceptAIConsent(remember: Boolean) {
        val pending = pendingAIConsent ?: return
        // The pending request is cleared before submitting so that a repeated accept cannot submit
        // it twice.
        pendingAIConsent = null
        if (remember) prefs.edit().putBoolean("bbqb.aiDataSharingConsent.v1", true).apply()
        submit(pending.first, pending.second)
    }
    fun submit(t: Tool, b: Block) {
        // Local workflows are converted on the device and skip the sign-in check and the busy
        // gate.
        if (t.workflow.startsWith("local.")) { convertLocal(t); return }
        if (!signedIn) { setSheet("login"); return }
        // Drops repeated taps while a submission for this tool is still running.
        if (submitting[t.id] == true) return
        val currentOwner = owner
        // A fresh token per submission; a later submission for the same tool replaces it, so an
        // older coroutine's finally block cannot clear the newer one's busy flag.
        val gate = UUID.randomUUID().toString()
        submissionGates[t.id] = gate
        submitting[t.id] = true
        // Only the submission that still holds the gate may clear the busy flag.
        fun releaseGate() {
            if (submissionGates[t.id] == gate) { submissionGates.remove(t.id); submitting[t.id] = false }
        }
        viewModelScope.launch {
            try {
                val action = b.action
                val payload = JSONObject().put("workflowVersion", 2)
                    .put("platform", "android").put("clientVersion", "0.2.31")
                    .put("idempotencyKey", UUID.randomUUID().toString())
                    .put("parameters", parameters(t).put("nativeSubmitted", true))
                // Restore-page submissions fetch a CSRF token before posting.
                if (b.kind == "restorePage") api.csrf(Unit)
                val data = if (action != null && action.endpoint.isNotBlank()) {
                    val task = api.startNativeTask(action.endpoint, payload)
                    val id = task.optString("id", task.optString("taskToken"))
                    var final = task
                    // Polls every 1.2 seconds until the task reaches success, error or cancelled;
                    // a start response with no id or taskToken skips polling and uses that
                    // response as is.
                    while (id.isNotBlank()) {
                        val state = final.optString("state")
                        if (state !in setOf("success", "error", "cancelled")) {
                            delay(1200); final = api.task(id)
                            if (final.optString("state") in setOf("success", "error", "cancelled")) break
                        } else break
                    }
                    "${final.optString("message")}：${final.optString("errorMessage")}".trim('：')
                } else if (t.workflow.contains("script")) {
                    "无需上传素材，文案已由通义千问生成，可直接复制。"
                } else "${api.post(api.workflowEndpoint(t.workflow), payload, required = false).optString("message")}：${t.model} 已接收请求。"
                // The signed-in owner may have changed while polling; the result is only recorded
                // for the owner who started the submission.
                Api.requireCurrentOwner(owner == currentOwner, session)
                events += JSONObject().put("id", UUID.randomUUID().toString()).put("toolId", t.id).put("toolName", t.name).put("message", data)
                setSheet("qr")
            } catch (failure: Throwable) { if (!Api.isCancellation(failure)) message = Api.errorText(failure) }
            finally { releaseGate() }
        }
    }

}
