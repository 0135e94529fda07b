@file:JvmName("CatalogKt")

package net.syrador.land.nativeapp

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.text(key: String, fallback: String = ""): String {
    // An explicit JSON null yields the fallback rather than the text "null".
    return if (isNull(key)) fallback else optString(key, fallback)
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Blank entries are dropped, so the result holds only non-blank strings.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

// Call forms of the three extensions above with the receiver as first argument.
@JvmName("textOf") fun text(obj: JSONObject, key: String, fallback: String = "") = obj.text(key, fallback)
@JvmName("objectsOf") fun objects(arr: JSONArray?) = arr.objects()
@JvmName("stringsOf") fun strings(arr: JSONArray?) = arr.strings()

// Picks the tool's tasks that belong to the given block, based on the step they were submitted at.
fun tasksForBlock(
    tool: Tool,
    block: Block,
    tasks: List<CreationTask>
): List<CreationTask> = tasks.filter { task ->
    task.workflow == tool.workflow && run {
        // Tasks with no parameters or no submissionStep have an empty step, so they match only the
        // other-workflow branch.
        val step = task.raw.optJSONObject("parameters")?.text("submissionStep").orEmpty()
        if (block.style == "singleImagePicker") {
            // A single-image picker shows only the tasks from its own step.
            step == if (block.id == "storyboardTasks") "generateStoryboard" else "align"
        } else if (tool.workflow == "video.motion-transfer.v1") {
            step != "align"
        } else if (tool.workflow == "video.story-production.v1") {
            step !in setOf("generateScript", "generateStoryboard")
        } else {
            true
        }
    }
}
