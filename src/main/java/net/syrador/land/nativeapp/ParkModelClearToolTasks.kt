/*
 * Clears a tool's finished tasks for one block. Local workflows only empty each upload block's
 * media and save the draft. Other workflows delete inactive tasks through the API, then drop a
 * selected result that no task still holds.
 */
package net.syrador.land.nativeapp

import kotlin.text.endsWith
import kotlin.text.startsWith

suspend fun ParkModel.clearToolTasksRequest(tool: Tool, block: Block) {
    if (tool.workflow.startsWith("local.")) {
        tool.blocks.filter { it.kind.endsWith("Upload") }.forEach { media["${tool.id}:${it.id}"] = emptyList() }
        saveDraft(tool.id); return
    }
    val remaining = tasksForBlock(tool, block, tasks).filterNot(CreationTask::active)
    // Each deletion removes its task from the list straight away, so if a later request throws,
    // the earlier removals stay.
    remaining.forEach { api.request("/v1/creation-tasks/${it.id}", "DELETE"); tasks = tasks.filterNot { task -> task.id == it.id } }
    // Drop the selected result once no remaining task still holds that image
    val selected = fields["${tool.id}:selectedResult"] ?: return
    if (tasks.none { it.images.contains(selected) }) { fields.remove("${tool.id}:selectedResult"); saveDraft(tool.id) }
}
