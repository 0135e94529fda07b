/*
 * Deletes one creation task. Local tasks are removed from the owner's saved JSON list, and other
 * tasks through the API. The task then leaves the model and the selection, and the account reloads
 * when signed in.
 */
package net.syrador.land.nativeapp

import kotlin.text.startsWith

import org.json.JSONArray

suspend fun ParkModel.deleteTaskRequest(task: CreationTask, confirmCharge: Boolean) {
    if (task.id.startsWith("local-")) {
        val next = JSONArray(prefs.getString("local.tasks.$owner", "[]")).objects().filterNot { it.text("id") == task.id }
        prefs.edit().putString("local.tasks.$owner", JSONArray(next).toString()).apply()
    } else try {
        api.request("/v1/creation-tasks/${task.id}${if (confirmCharge) "?confirm=true" else ""}", "DELETE")
    } catch (failure: ApiException) {
        // A 409 stores the task in pendingPaidCancellation and returns with the task still listed.
        // Calling again with confirmCharge adds confirm=true.
        if (failure.status != 409) throw failure
        pendingPaidCancellation = task; return
    }
    tasks = tasks.filterNot { it.id == task.id }; if (selectedTask?.id == task.id) selectedTask = null; if (signedIn) loadAccount()
}
