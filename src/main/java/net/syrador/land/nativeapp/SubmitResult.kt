/*
 * Submits one group of a creation request and records when the server accepts it, even if the
 * response is lost. submitResult posts the group under its own id while a background loop checks
 * the task list every second for a task with that id. Whichever path finds the job first calls
 * recordAccepted. That call adds the id to the shared accepted set and, once every group is in,
 * clears the pending preference and releases the gate.
 */
package net.syrador.land.nativeapp

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun ParkModel.submitResult(
    data: Map<String, String>, groups: List<List<Pair<String, Uri>>>, requestId: String,
    index: Int, t: Tool, group: List<Pair<String, Uri>>, endpoint: String, gate: String,
    accepted: Set<String>, submissionOwner: String, step: String, pendingKey: String,
    imageGroups: Map<String, List<Int>> = emptyMap(),
) = coroutineScope {
    // With a single group the request id is used unchanged; otherwise the index is appended, so
    // index 2 of "r1" gives "r1-2".
    val id = if (groups.size == 1) requestId else "$requestId-$index"
    val imageRoles = if (t.workflow == "image.director.ecommerce.v1")
        // One-based positions become zero-based role entries, so "products" to [1, 3] yields 0 to
        // "product" and 2 to "product". Keys other than the three listed are dropped.
        imageGroups.entries.flatMap { (k, v) ->
            v.mapNotNull { i -> mapOf("products" to "product", "models" to "model", "scenes" to "scene")[k]?.let { i - 1 to it } }
        }.toMap()
    else emptyMap()
    // Polls the task list in case the server accepted the request but the response never arrives.
    val recovery = launch {
        while (isActive && owner == submissionOwner) {
            delay(1_000)
            runCatching {
                api.request("/v1/creation-tasks?limit=500&offset=0").optJSONArray("tasks")
                    .objects().firstOrNull { it.text("requestId") == id }
            }.getOrNull()?.let {
                recordAccepted(submissionOwner, step, t, gate, accepted, groups, pendingKey, id, it.text("id")); runCatching { loadTasks() }; return@launch
            }
        }
    }
    try {
        val res = try {
            api.request(endpoint, "POST", body = api.multipart(data, group, imageRoles), key = id)
        } catch (error: IOException) {
            // On a network error, check whether the task was created anyway before giving up.
            runCatching {
                api.request("/v1/creation-tasks?limit=500&offset=0").optJSONArray("tasks")
                    .objects().firstOrNull { it.text("requestId") == id }
            }.getOrNull()?.let { JSONObject().put("ok", true).put("jobId", it.text("id")) } ?: throw error
        }
        // Cancelling recovery here stops the polling loop from recording the same acceptance
        // again.
        recordAccepted(submissionOwner, step, t, gate, accepted, groups, pendingKey, id, res.text("jobId")); recovery.cancel(); res
    } catch (error: Throwable) { recovery.cancel(); throw error }
}

private fun ParkModel.recordAccepted(
    submissionOwner: String, step: String, tool: Tool, gate: String, accepted: Set<String>,
    groups: List<List<Pair<String, Uri>>>, pendingKey: String, requestId: String, jobId: String,
) {
    // Results that arrive after the model's owner has changed are ignored.
    if (owner != submissionOwner) return
    if (step == "generateScript" && scriptSubmissionGates[tool.id] == gate && jobId.isNotBlank()) { scriptJobs[tool.id] = jobId; saveDraft(tool.id) }
    // Once every group is accepted, the pending entry is cleared and the gate released.
    if ((accepted as MutableSet<String>).add(requestId) && accepted.size == groups.size) { prefs.edit().remove(pendingKey).apply(); releaseGate(tool, gate) }
}
