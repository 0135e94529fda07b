/*
 * Models one creation task read from a JSON object, keeping the source object in raw beside the
 * extracted fields.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

data class CreationTask(
    val id: String,
    val workflow: String,
    val title: String,
    val state: String,
    val images: List<String>,
    val video: String,
    val inputs: List<String>,
    val resultText: String,
    val error: String,
    val created: String,
    val raw: JSONObject,
) {
    /**
     * Any state other than the three terminal ones counts as active, even an empty or unknown one:
     * "running" gives true, "failed" false.
     */
    val active get() = state !in setOf("success", "failed", "cancelled")
    companion object {
        // Fields are filled by position, so workflowId feeds workflow and the two URL arrays feed
        // images and inputs; optJSONArray yields null for a missing array.
        fun parse(j: JSONObject) = CreationTask(
            text(j, "id"), text(j, "workflowId"), text(j, "title", "AI创作"), text(j, "state"),
            strings(j.optJSONArray("resultImageUrls")), text(j, "resultVideoUrl"),
            strings(j.optJSONArray("inputImageUrls")), text(j, "resultText"), text(j, "error"), text(j, "createdAt"), j,
        )
    }
}
